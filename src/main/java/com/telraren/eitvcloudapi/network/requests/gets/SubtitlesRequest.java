/*
 * Retrofit endpoint that fetches the SubtitleList of one media item, identified by its collection
 * and media id path segments.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.SubtitleList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SubtitlesRequest {

    @GET("{collection}/{media_id}/subtitles.json")
    Call<SubtitleList> get(@Path("collection") String collection, @Path("media_id") String mediaId);
}
