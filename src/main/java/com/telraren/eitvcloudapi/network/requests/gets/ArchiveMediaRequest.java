/*
 * Retrofit endpoint that fetches one archive as GeneralMedia; archiveId fills the {archive_id}
 * path segment and each options entry becomes a query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.GeneralMedia;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface ArchiveMediaRequest {

    @GET("archives/{archive_id}.json")
    Call<GeneralMedia> get(@Path("archive_id") String archiveId, @QueryMap Map<String, String> options);
}
