/*
 * Retrofit endpoint for a channel's programs.json, decoded into a single Program; channelId fills
 * the path and options become query parameters.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Program;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface ProgramDataRequest {

    @GET("channels/{channel_id}/programs.json")
    Call<Program> get(@Path("channel_id") String channelId, @QueryMap Map<String, String> options);
}
