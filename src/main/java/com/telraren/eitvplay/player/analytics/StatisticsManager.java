/*
 * Reports playback statistics to the server for the current media, channel or both. The reports
 * are driven by integer player states passed to onPlayerStateChanged, which ignores every state
 * until setPlayer has supplied a player. States 0 and 2 start a 15-second fixed-rate timer whose
 * ticks re-enter onPlayerStateChanged with state 5. States 1 and 3 stop the timer and report the
 * wall-clock seconds since the previous event. Each request uses this object as its retrofit
 * callback, and a rate-limited reply closes the player.
 */
package com.telraren.eitvplay.player.analytics;

import android.util.Log;

import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.exceptions.TooManyRequestsException;
import com.telraren.eitvplay.player.control.PlayerControl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Timer;
import java.util.TimerTask;

public class StatisticsManager implements Callback {
    private PlayerControl playerControl = null;
    private GeneralMediaInfo media = null;
    private ChannelInfo channel = null;
    private ProgramInfo program = null;
    private Playlist playlist = null;

    /**
     * Wall-clock seconds of the previous state change. In states 1 and 3 it briefly holds elapsed
     * seconds before it is overwritten at the end of onPlayerStateChanged.
     */
    private long lastEventTime = 0l;
    /**
     * Playback position in seconds at the last heartbeat report. It is reset to 0 by state 2, and
     * by state 0 when not paused.
     */
    private long lastReportedTime = 0l;

    private Timer timer;

    /**
     * State 0 sends "start" only while this is false, so resuming after a pause through state 0
     * does not report a second start.
     */
    private boolean paused;

    private void pausePlaybackOnRateLimit() {
        if (playerControl != null) {
            playerControl.close();
        }
    }

    private void sendStatistics(String eventName, long value) {
        Log.d("EitvStatisticsManager", "sendStatisticsToServer - action: " + eventName + " - value: " + value);

        // A set playlist marks the view as VOD, and its id is sent with media views; otherwise an
        // empty string is sent.
        boolean isVod = (this.playlist != null);

        if (this.media != null) {
            HttpRequester.mediaViews(this, this.media.collection, this.media.id,
                    eventName, value, isVod, isVod ? this.playlist.playlistInfo.id : "");
        }
        // Media and channel are checked separately, so with both set, one event produces two
        // requests. A missing program is sent as "undefined".
        if (this.channel != null) {
            if (this.program != null) {
                HttpRequester.channelViews(this, this.channel.id,
                        this.program.id, eventName, value, isVod);
            } else {
                HttpRequester.channelViews(this, this.channel.id,
                        "undefined", eventName, value, isVod);
            }
        }
    }

    private void scheduleHeartbeat(boolean active) {
        // The existing timer is cancelled first, so repeated starts never leave two timers firing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (active) {
            timer = new Timer();
            // The first tick comes 15 s after scheduling and then every 15 s. run() executes on
            // the Timer's own thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    onPlayerStateChanged(5);
                }
            }, 1000l * 15l, 1000l * 15l);
        }
    }

    /**
     * lastEventTime and lastReportedTime are kept, so they carry over into the next session.
     */
    public void reset() {
        playerControl = null;
        media = null;
        channel = null;
        program = null;
        playlist = null;
        paused = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void onPlayerStateChanged(int playbackState) {
        if (playerControl == null) {
            return;
        }

        switch (playbackState) {
            case 5: // periodic heartbeat from the timer
                long curTime = Math.round(playerControl.getCurrentTime() / 1000L);
                long delta = curTime - lastReportedTime;
                // Reports are sent only when at least 15 s of playback position has passed since
                // the last report. For example, a jump from 0 to 30 s sends "played" 15 and "time"
                // 30.
                if (delta >= 15.0) {
                    sendStatistics("played", 15);
                    sendStatistics("time", curTime);
                    lastReportedTime = curTime;
                }
                break;
            case 4:
                sendStatistics("impression", 0);
                break;
            case 3:
                paused = true;
                scheduleHeartbeat(false);
                if (lastEventTime > 0) {
                    // Example: previous event at 1000 s and now 1042 s, so "played" 42 is sent.
                    // The first event ever is skipped because lastEventTime starts at 0.
                    lastEventTime = System.currentTimeMillis() / 1000 - lastEventTime;
                    sendStatistics("played", lastEventTime);
                    // State 3 reports the full duration as "time", whereas state 1 reports the
                    // current position.
                    sendStatistics("time",
                            playerControl.getDuration() / 1000);
                }
                break;
            case 2:
                lastReportedTime = 0;
                paused = false;
                scheduleHeartbeat(true);
                break;
            case 0:
                if (!paused) {
                    sendStatistics("start", 0);
                    lastReportedTime = 0;
                    paused = false;
                }
                scheduleHeartbeat(true);
                break;
            case 1:
                paused = true;
                scheduleHeartbeat(false);
                if (lastEventTime > 0) {
                    lastEventTime = System.currentTimeMillis() / 1000 - lastEventTime;
                    sendStatistics("played", lastEventTime);
                    sendStatistics("time",
                            Math.round(playerControl.getCurrentTime() / 1000L));
                }
                break;
            default:
                break;
        }

        // Heartbeats also update this value, so while the timer runs, a pause reports at most
        // about 15 s since the last tick.
        lastEventTime = System.currentTimeMillis() / 1000;
    }

    public void setChannel(ChannelInfo channel) {
        this.channel = channel;
    }

    public void setMedia(GeneralMediaInfo media) {
        this.media = media;
    }

    public void setProgram(ProgramInfo program) {
        this.program = program;
    }

    public void setPlayer(PlayerControl playerControl) {
        this.playerControl = playerControl;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onFailure(Call call, Throwable throwable) {
        Log.d("EitvStatisticsManager", "onFailure: " + throwable);
        // Both paths close the player on rate limiting: a TooManyRequestsException here, or an
        // HTTP 429 status in onResponse.
        if (throwable instanceof TooManyRequestsException) {
            pausePlaybackOnRateLimit();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        Log.d("EitvStatisticsManager", "onResponse: " + response.code());
        if (!response.isSuccessful()) {
            if (response.raw() != null && response.raw().code() == 429) {
                pausePlaybackOnRateLimit();
            }
        }
    }
}
