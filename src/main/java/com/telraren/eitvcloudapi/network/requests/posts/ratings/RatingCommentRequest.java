/*
 * Retrofit service that posts a rating on a single comment, either on a channel's program or on a
 * media item in a named collection. Both methods send the same RatingData body and return a
 * RatingCommentResponse.
 */
package com.telraren.eitvcloudapi.network.requests.posts.ratings;

import com.telraren.eitvcloudapi.network.responses.RatingCommentResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RatingCommentRequest {

    @POST("channels/{channel_id}/programs/{program_id}/comments/{comment_id}/ratings.json")
    Call<RatingCommentResponse> ratingCommentChannels(@Path("channel_id") String channelId, @Path("program_id") String programId, @Path("comment_id") String commentId, @Body RatingData data);

    @POST("{collection}/{media_id}/comments/{comment_id}/ratings.json")
    Call<RatingCommentResponse> ratingCommentMedia(@Path("collection") String collection, @Path("media_id") String id, @Path("comment_id") String commentId, @Body RatingData data);

}
