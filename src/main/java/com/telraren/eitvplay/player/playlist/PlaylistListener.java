/*
 * Callback that receives a playlist once it has loaded.
 */
package com.telraren.eitvplay.player.playlist;

import com.telraren.eitvcloudapi.model.Playlist;

public interface PlaylistListener {

    void onPlaylistLoaded(Playlist playlist);

}
