/*
 * Gson model; userGroupList binds the key user_groups, and pagination pages it.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

public class UserGroupInfoList {
    @SerializedName("user_groups")
    public LinkedList<UserGroupInfo> userGroupList;
    public Pagination pagination;
}
