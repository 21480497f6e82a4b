/*
 * Retrofit endpoint for the same comment URL as CommentRepliesRequest, but it sends no query
 * options and decodes the body as a Comment.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Comment;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface CommentRequest {

    @GET("{collection}/{media_id}/comments/{comment_id}.json")
    Call<Comment> get(@Path("collection") String collection, @Path("media_id") String mediaId, @Path("comment_id") String commentId);
}
