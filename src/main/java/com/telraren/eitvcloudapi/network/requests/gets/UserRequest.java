/*
 * Two endpoints for the current user, both rooted at the host and both decoded into User: one for
 * the profile, one for payment_info.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.user.User;

import retrofit2.Call;
import retrofit2.http.GET;

public interface UserRequest {

    @GET("/management/users/current.json")
    Call<User> get();

    @GET("/management/users/current/payment_info.json")
    Call<User> getPaymentInfo();
}
