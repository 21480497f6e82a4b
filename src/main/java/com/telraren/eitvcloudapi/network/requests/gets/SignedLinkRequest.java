/*
 * Retrofit endpoint that fetches a SignedLink for one media item, identified by its collection and
 * media id path segments.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.SignedLink;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SignedLinkRequest {

    @GET("{collection}/{media_id}/signed_link.json")
    Call<SignedLink> get(@Path("collection") String collection, @Path("media_id") String mediaId);
}
