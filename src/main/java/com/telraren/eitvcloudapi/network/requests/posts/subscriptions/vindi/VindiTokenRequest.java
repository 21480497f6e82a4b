/*
 * Retrofit service that posts card details to the public payment_profiles endpoint and returns the
 * resulting profile token.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi;

import com.telraren.eitvcloudapi.network.responses.VindiTokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface VindiTokenRequest {

    @POST("public/payment_profiles")
    Call<VindiTokenResponse> requestVendiToken(@Body VindiTokenRequestData data);

}
