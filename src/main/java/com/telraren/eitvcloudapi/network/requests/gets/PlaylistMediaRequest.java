/*
 * Retrofit endpoint that fetches a media item inside a playlist, decoded as Playlist; the
 * playlist, collection and media segments of the path are filled in that order.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Playlist;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PlaylistMediaRequest {

    @GET("playlists/{playlist_id}/{collection}/{media_id}.json")
    Call<Playlist> get(@Path("playlist_id") String playlistId, @Path("collection") String collection, @Path("media_id") String mediaId);
}
