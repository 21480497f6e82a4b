/*
 * Retrofit endpoint for embeds.json decoded into EmbedMediaList, with each options entry sent as a
 * query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.EmbedMediaList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface EmbedListRequest {

    @GET("embeds.json")
    Call<EmbedMediaList> get(@QueryMap Map<String, String> options);
}
