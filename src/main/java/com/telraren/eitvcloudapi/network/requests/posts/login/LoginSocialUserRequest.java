/*
 * Logs in with social credentials on the same sessions endpoint as LoginRequest, sending
 * SocialUserData without a wrapper.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginSocialUserRequest {

    @POST("/sessions.json")
    Call<DefaultStatusResponse> login(@Body SocialUserData data);
}
