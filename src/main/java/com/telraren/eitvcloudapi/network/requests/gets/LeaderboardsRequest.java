/*
 * Retrofit endpoint for leaderboards.json decoded into Leaderboards, with each options entry sent
 * as a query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Leaderboards;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface LeaderboardsRequest {

    @GET("leaderboards.json")
    Call<Leaderboards> get(@QueryMap Map<String, String> options);
}
