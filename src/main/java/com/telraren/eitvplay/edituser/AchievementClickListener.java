/*
 * Callback for a tap on one achievement row, given that row's Achievement.
 */
package com.telraren.eitvplay.edituser;

import com.telraren.eitvcloudapi.model.Achievement;

public interface AchievementClickListener {

    void onAchievementClick(Achievement achievement);

}
