/*
 * Events a player raises to its host: seek and volume requests, mute changes, and cast device,
 * connection, pause, resume, stop, close and error events.
 */
package com.telraren.eitvplay.player.control;

public interface PlayerCallback {
    void onSeekRequested(long position, int sequence);
    void onCastError();
    void onDeviceSelected(String deviceName);
    void onCastStopped();
    void onCastPaused();
    void onCastResumed();
    void onConnected();
    void onVolumeRequested();
    void onMuteChanged(boolean mute);
    void onCastClosed();
}
