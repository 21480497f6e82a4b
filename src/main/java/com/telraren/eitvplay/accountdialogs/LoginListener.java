/*
 * Receives login screen outcomes: login success, guest entry, and signup requests with optional
 * social data.
 */
package com.telraren.eitvplay.accountdialogs;

import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;

public interface LoginListener {
    void onLoginSuccess();
    void onGuestLogin();
    void onSocialLoginRequested(SocialUserData fillData);
}
