/*
 * Retrofit endpoint that fetches one Playlist by putting playlistId into the path and sending the
 * options map as query parameters.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Playlist;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface IDPlaylistRequest {

    @GET("playlists/{playlist_id}.json")
    Call<Playlist> get(@Path("playlist_id") String playlistId, @QueryMap Map<String, String> options);
}
