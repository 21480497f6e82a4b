/*
 * Retrofit interface; each call fills the three path segments. For example, collection "videos",
 * media "12" and comment "34" request videos/12/comments/34.json relative to the base url, and the
 * reply is parsed into DeleteCommentResponse.
 */
package com.telraren.eitvcloudapi.network.requests.deletes.comments;

import com.telraren.eitvcloudapi.network.responses.DeleteCommentResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Path;

public interface DeleteCommentRequest {

    @DELETE("{collection}/{media_id}/comments/{comment_id}.json")
    Call<DeleteCommentResponse> deleteMediaComment(@Path("collection") String collection, @Path("media_id") String mediaId, @Path("comment_id") String commentId);
}
