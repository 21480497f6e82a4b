/*
 * Retrofit service that posts a rating for a whole program on a channel, or for a media item in a
 * named collection, with a RatingData body.
 */
package com.telraren.eitvcloudapi.network.requests.posts.ratings;

import com.telraren.eitvcloudapi.network.responses.RatingContentResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RatingContentRequest {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment of the base URL.
     */
    @POST("/channels/{channel_id}/programs/{program_id}/ratings.json")
    Call<RatingContentResponse> ratingContentChannels(@Path("channel_id") String channelId, @Path("program_id") String programId, @Body RatingData data);

    @POST("/{collection}/{media_id}/ratings.json")
    Call<RatingContentResponse> ratingContentMedia(@Path("collection") String collection, @Path("media_id") String id, @Body RatingData data);

}
