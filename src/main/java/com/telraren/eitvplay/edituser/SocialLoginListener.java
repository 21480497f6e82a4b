/*
 * Callbacks that report each stage of a social login: start, success with user data, error
 * message, or cancel.
 */
package com.telraren.eitvplay.edituser;

import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;

public interface SocialLoginListener {
    void onLoginStarted();
    void onLoginSuccess(SocialUserData userData);
    void onLoginError(String msg);
    void onCancel();
}
