/*
 * Sends a parental control PIN or revokes it, both on the same host-root path, told apart only by
 * the HTTP method.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;

public interface ValidateParentalControl {

    @POST("/management/users/parental_control.json")
    Call<DefaultStatusResponse> sendPin(
            @Body ParentalControlPin pin
    );

    /**
     * Revocation sends no body and no user id.
     */
    @DELETE("/management/users/parental_control.json")
    Call<DefaultStatusResponse> revokePin();
}
