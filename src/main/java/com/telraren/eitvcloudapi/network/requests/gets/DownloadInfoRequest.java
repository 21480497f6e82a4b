/*
 * Retrofit endpoint for the download details of one media item: it fills the collection and
 * media_id segments, sends options as query parameters and decodes DownloadInfo.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface DownloadInfoRequest {

    @GET("{collection}/{media_id}/download.json")
    Call<DownloadInfo> get(@Path("collection") String collection, @Path("media_id") String mediaId, @QueryMap Map<String, String> options);
}
