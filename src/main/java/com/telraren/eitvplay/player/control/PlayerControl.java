/*
 * Operations a host calls on a player: playback queries and control, player state updates, cast
 * status display and a loading indicator.
 */
package com.telraren.eitvplay.player.control;

public interface PlayerControl {

    void close();

    void onPlayerStateChanged(int playerState, int stateDetail);

    long getDuration();

    long getCurrentTime();

    void seekTo(long position);

    void pause();

    void reset();

    void stop();

    void showCastState(boolean connected, String device);

    void setLoading(boolean loading);

}
