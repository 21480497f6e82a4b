/*
 * Retrofit endpoint for audios.json that decodes the list into AudioMediaInfoList, sending each
 * options entry as a query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.AudioMediaInfoList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface AudioListRequest {

    @GET("audios.json")
    Call<AudioMediaInfoList> get(@QueryMap Map<String, String> options);
}
