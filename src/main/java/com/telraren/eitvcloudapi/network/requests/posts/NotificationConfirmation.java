/*
 * Confirms a notification by POSTing to its confirmations path. id fills the path, options go as
 * query parameters rather than a body, and the reply decodes into DefaultStatusResponse.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface NotificationConfirmation {

    @POST("notifications/{id}/confirmations.json")
    Call<DefaultStatusResponse> confirm(@Path("id") String id, @QueryMap Map<String, String> options);
}
