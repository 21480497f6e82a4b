/*
 * Retrofit service that replaces the card on one user's subscription with a PUT of
 * ChangeCreditCardData and reads back a DefaultStatusResponse.
 */
package com.telraren.eitvcloudapi.network.requests.puts;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ChangeCreditCardRequest {

    /**
     * The leading slash resolves this path from the host root, not below any base URL path.
     */
    @PUT("/management/users/{user_id}/subscriptions/{subscription_id}.json")
    Call<DefaultStatusResponse> changeCreditCard(@Path("user_id") String userId, @Path("subscription_id") String subscriptionId, @Body ChangeCreditCardData data);

}
