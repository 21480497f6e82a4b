/*
 * Lists a user's Subscriptions from a path rooted at the host; userId fills the path and every
 * options entry becomes a query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Subscriptions;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface UserSubscriptionsRequest {

    @GET("/management/users/{user_id}/subscriptions.json")
    Call<Subscriptions> get(@Path("user_id") String userId, @QueryMap Map<String, String> options);
}
