/*
 * Retrofit endpoint for videos.json decoded into VideoMediaInfoList, with each options entry sent
 * as a query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.VideoMediaInfoList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface VideoListRequest {

    @GET("videos.json")
    Call<VideoMediaInfoList> get(@QueryMap Map<String, String> options);
}
