/*
 * Retrofit endpoint that fetches any media item as GeneralMedia. collection fills the first path
 * segment, mediaId the second, and options become query parameters.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.GeneralMedia;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface GeneralMediaRequest {

    @GET("{collection}/{media_id}.json")
    Call<GeneralMedia> get(@Path("collection") String collection, @Path("media_id") String mediaId, @QueryMap Map<String, String> options);
}
