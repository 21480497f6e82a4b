/*
 * Callbacks a subscription row uses to open a plan or show its details.
 */
package com.telraren.eitvplay.edituser;

public interface PlanActionListener {
    void onPlanView(String userPlanId);
    void onPlanInfo(String userPlanId);
}
