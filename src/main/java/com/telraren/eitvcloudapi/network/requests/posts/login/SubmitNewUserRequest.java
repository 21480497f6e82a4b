/*
 * Creates a user either from a JSON FormUser body or from a multipart form that can carry an image
 * file. Both calls use the same host-root path and both parse the reply as FormUserResponse.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.responses.FormUserResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

import java.util.Map;

public interface SubmitNewUserRequest {

    @POST("/management/users.json")
    Call<FormUserResponse> submitNewUser(@Body FormUser newUserData);

    @Multipart
    @POST("/management/users.json")
    Call<FormUserResponse> submitNewUserWithImage(
            @Part("user[name]") RequestBody userName,
            @Part("user[email]") RequestBody email,
            @Part("user[email_confirmation]") RequestBody emailConfirmation,
            @Part("user[password]") RequestBody password,
            @Part("user[password_confirmation]") RequestBody passwordConfirmation,
            @Part("user[language]") RequestBody lang,
            @PartMap() Map<String, RequestBody> map,
            @Part MultipartBody.Part file
    );
}
