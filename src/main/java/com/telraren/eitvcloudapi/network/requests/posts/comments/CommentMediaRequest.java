/*
 * Posts a comment on a media item or a channel program. Each endpoint has two overloads, one
 * taking CommentData and one taking CommentDataReply, and both go to the same URL. Only the shape
 * of the body differs, and the compiler chooses the overload from the argument's static type.
 */
package com.telraren.eitvcloudapi.network.requests.posts.comments;

import com.telraren.eitvcloudapi.network.responses.CommentMediaResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CommentMediaRequest {

    /**
     * The parameter named media fills the collection segment, so a comment can target any
     * collection name.
     */
    @POST("{collection}/{media_id}/comments.json")
    Call<CommentMediaResponse> commentMedia(@Path("collection") String media,
                                            @Path("media_id") String mediaId,
                                            @Body CommentData data);

    @POST("{collection}/{media_id}/comments.json")
    Call<CommentMediaResponse> commentMedia(@Path("collection") String media,
                                            @Path("media_id") String mediaId,
                                            @Body CommentDataReply data);

    /**
     * Channel comments nest the program under its channel instead of using a collection segment.
     */
    @POST("channels/{channel_id}/programs/{program_id}/comments.json")
    Call<CommentMediaResponse> commentChannel(@Path("channel_id") String channel_id,
                                              @Path("program_id") String program_id,
                                              @Body CommentData data);

    @POST("channels/{channel_id}/programs/{program_id}/comments.json")
    Call<CommentMediaResponse> commentChannel(@Path("channel_id") String channel_id,
                                              @Path("program_id") String program_id,
                                              @Body CommentDataReply data);
}
