/*
 * Retrofit interface for reactivating one subscription of one user.
 */
package com.telraren.eitvcloudapi.network.requests.puts;

import com.telraren.eitvcloudapi.network.responses.ReactivateSubscriptionResponse;

import retrofit2.Call;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface ReactivateSubscriptionRequest {

    /**
     * Both ids are placed into the path; nothing is sent until the returned Call is executed or
     * enqueued.
     */
    @PUT("/management/users/{user_id}/subscriptions/{subscription_id}/reactivate.json")
    Call<ReactivateSubscriptionResponse> reactivateSubscription(@Path("user_id") String user_id, @Path("subscription_id") String subscription_id);
}
