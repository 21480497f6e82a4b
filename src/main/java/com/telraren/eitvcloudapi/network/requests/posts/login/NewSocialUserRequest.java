/*
 * Creates a user from social credentials by posting them wrapped in FormSocialUser, on the same
 * path as the plain sign-up.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.responses.FormUserResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NewSocialUserRequest {

    @POST("/management/users.json")
    Call<FormUserResponse> submitFormFbUser(@Body FormSocialUser newUserData);
}
