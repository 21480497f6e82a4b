/*
 * Subscribes to and unsubscribes from a channel through one URL: POST subscribes and DELETE
 * unsubscribes, and both replies decode into DefaultPostResponse.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.telraren.eitvcloudapi.network.responses.DefaultPostResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SubscribeChannelRequest {

    @POST("channels/{channel_id}/subscribe.json")
    Call<DefaultPostResponse> subscribe(@Path("channel_id") String channelId);

    @DELETE("channels/{channel_id}/subscribe.json")
    Call<DefaultPostResponse> unsubscribe(@Path("channel_id") String channelId);
}
