/*
 * Retrofit endpoint that fetches one Channel by putting channelId into the path, with options
 * passed through as query parameters.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Channel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface ChannelRequest {

    @GET("channels/{channel_id}.json")
    Call<Channel> get(@Path("channel_id") String channelId, @QueryMap Map<String, String> options);
}
