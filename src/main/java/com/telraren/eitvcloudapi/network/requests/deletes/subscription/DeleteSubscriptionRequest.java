/*
 * Declares a Retrofit endpoint that deletes one subscription of one user and sends a JSON body
 * along with the DELETE.
 */
package com.telraren.eitvcloudapi.network.requests.deletes.subscription;

import com.telraren.eitvcloudapi.network.requests.deletes.DeleteSubscriptionData;
import com.telraren.eitvcloudapi.network.responses.DeleteSusbscriptionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Path;

public interface DeleteSubscriptionRequest {

    @HTTP(method = "DELETE", path = "/management/users/{user_id}/subscriptions/{subscription_id}.json", hasBody = true)
    Call<DeleteSusbscriptionResponse> deleteSubscription(@Path("user_id") String user_id, @Path("subscription_id") String subscription_id, @Body DeleteSubscriptionData data);
}
