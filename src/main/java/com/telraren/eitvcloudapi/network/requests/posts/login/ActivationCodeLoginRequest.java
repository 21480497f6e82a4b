/*
 * Posts an activation code login to a polling endpoint at the host root and returns a status
 * response.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ActivationCodeLoginRequest {

    @POST("/activate_polling.json")
    Call<DefaultStatusResponse> login(@Body ActivationCodeLoginData data);
}
