/*
 * Receives a user-group card's taps, on the card or its subscribe button, with the plan shown.
 */
package com.telraren.eitvplay.usergroup;

import com.telraren.eitvcloudapi.model.UserGroupInfo;

public interface UserGroupActionListener {
    void onUserGroupClick(UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem plan);
    void onSubscribeClick(UserGroupInfo userGroupInfo, UserGroupInfo.PlanItem plan);
}
