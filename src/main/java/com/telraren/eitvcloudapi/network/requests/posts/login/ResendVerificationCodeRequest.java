/*
 * Asks for the email verification code to be sent again by posting ResendVerificationCodeData, and
 * returns a status response.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ResendVerificationCodeRequest {

    @POST("/email_verifies.json")
    Call<DefaultStatusResponse> resend(@Body ResendVerificationCodeData data);
}
