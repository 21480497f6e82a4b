/*
 * Posts view records for a media item or a channel program and returns the raw response body
 * without parsing it. The two mediaViews overloads share one URL and differ only in the body type,
 * so the compiler picks one from the argument's static type.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface MediaViewsRequest {

    /**
     * The collection fills the first path segment, so one method serves any collection; for
     * example "videos" with id "42" posts to videos/42/views under the base URL.
     */
    @POST("{collection}/{media_id}/views")
    Call<ResponseBody> mediaViews(@Path("collection") String collection,
                                  @Path("media_id") String id,
                                  @Body MediaViewsBooleanData data);

    @POST("{collection}/{media_id}/views")
    Call<ResponseBody> mediaViews(@Path("collection") String collection,
                                  @Path("media_id") String id,
                                  @Body MediaViewsStringData data);

    /**
     * Channel views accept only the boolean body form.
     */
    @POST("channels/{channel_id}/programs/{program_id}/views")
    Call<ResponseBody> channelViews(@Path("channel_id") String channelId,
                                    @Path("program_id") String programId,
                                    @Body MediaViewsBooleanData data);
}
