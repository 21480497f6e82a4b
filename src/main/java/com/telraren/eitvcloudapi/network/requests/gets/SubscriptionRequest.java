/*
 * Fetches one of a user's subscriptions as Subscription. Both ids fill a path that starts with a
 * slash, so it resolves from the host root.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Subscription;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SubscriptionRequest {

    @GET("/management/users/{user_id}/subscriptions/{subscription_id}.json")
    Call<Subscription> get(@Path("user_id") String userId, @Path("subscription_id") String subscriptionId);
}
