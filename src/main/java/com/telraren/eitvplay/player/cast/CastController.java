/*
 * Bridges the local player and a Cast receiver as one shared instance. When a Cast session starts,
 * it asks the server for a signed link for the current media or, failing that, the channel. It
 * then builds Cast media info with title, image and web play URL and loads it on the session's
 * remote client at the local player's current time. Remote status updates pause the local player
 * while the receiver plays and reset it once remote playback finishes. The stream position
 * captured while a session is ending is applied to the local player when it has ended. onResponse
 * reads playerView without a null check, so setPlayerView and setMediaInfo or setChannel must be
 * called before a session starts.
 */
package com.telraren.eitvplay.player.cast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SignedLink;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.player.control.PlayerControl;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;

public class CastController extends RemoteMediaClient.Callback implements SessionManagerListener,
        Callback {
    /**
     * Shared instance, created lazily by the first getInstance call and kept for the life of the
     * process.
     */
    @SuppressLint("StaticFieldLeak")
    private static CastController instance;
    private ChannelInfo channel;
    private GeneralMediaInfo mediaInfo;
    /**
     * Holds the application object; showError and the error paths of onResponse read it through
     * get().
     */
    private WeakReference<Context> appContext;
    private PlayerControl playerView;
    private SessionManager sessionManager;
    /**
     * Cached client of the current session, set when media is loaded in onResponse or lazily by
     * isConnected; onSessionEnding and onStatusUpdated only act when it is non-null.
     */
    private RemoteMediaClient remoteMediaClient;
    /**
     * live picks the stream type in onResponse; sessionStarted is true between onSessionStarted
     * and onSessionEnded; autoPaused makes the finished-idle handling in onStatusUpdated run once,
     * until remote playback plays again or startPlayback runs.
     */
    private boolean live, sessionStarted, autoPaused = false;
    /**
     * Remote stream position in milliseconds, captured in onSessionEnding and applied to the local
     * player in onSessionEnded; starts at 0.
     */
    private long lastPosition;

    private CastController() {
        appContext = new WeakReference<>(EitvApplication.getInstance());
        lastPosition = 0;
        // If the Cast framework cannot start, getSharedInstance throws, sessionManager stays null
        // and no session callbacks are registered; the methods that use sessionManager check it
        // for null.
        try {
            sessionManager = CastContext.getSharedInstance(appContext.get()).getSessionManager();
            sessionManager.addSessionManagerListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updatePlayerState() {
        if (playerView != null) {
            playerView.showCastState(isConnected(), getDeviceName());
        }
    }

    /**
     * Prefixes the message with the localized error label, for example "<label>: 404" for an HTTP
     * 404, shows it as a long toast and then ends the session.
     */
    private void showError(String error) {
        error = String.format("%s: %s", appContext.get().getString(R.string.error), error);
        Toast.makeText(appContext.get(), error, Toast.LENGTH_LONG).show();
        stopCasting();
    }

    public static CastController getInstance() {
        if (instance == null) {
            instance = new CastController();
        }
        return instance;
    }

    /**
     * Asks for a signed link with this object as the callback, so the answer arrives in onResponse
     * or onFailure. Media info wins over the channel; when neither is set, no request is sent and
     * the loading indicator stays on.
     */
    public void startPlayback() {
        autoPaused = false;
        if (playerView != null) {
            playerView.setLoading(true);
        }

        if (mediaInfo != null) {
            HttpRequester.requestSignedLink(this, mediaInfo.collection, mediaInfo.id);
        } else if (channel != null) {
            HttpRequester.requestSignedLink(this, channel.collection, channel.id);
        }
    }

    public void setChannel(ChannelInfo channel) {
        this.channel = channel;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setMediaInfo(GeneralMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void setPlayerView(PlayerControl playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onAdBreakStatusUpdated() {
        Log.d("EitvCastController", "onAdBreakStatusUpdated");
    }

    @Override
    public void onMetadataUpdated() {
        Log.d("EitvCastController", "onMetadataUpdated");
    }

    @Override
    public void onPreloadStatusUpdated() {
        Log.d("EitvCastController", "onPreloadStatusUpdated");
    }

    @Override
    public void onQueueStatusUpdated() {
        Log.d("EitvCastController", "onQueueStatusUpdated");
    }

    @Override
    public void onSendingRemoteMediaRequest() {
        Log.d("EitvCastController", "onSendingRemoteMediaRequest");
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
        Log.d("EitvCastController", "onSessionSuspended");
    }

    @Override
    public void onSessionResuming(Session session, String id) {
        Log.d("EitvCastController", "onSessionResuming");
    }

    /**
     * Seeks the local player to the position captured in onSessionEnding and shows the cast state
     * with an empty device name.
     */
    @Override
    public void onSessionEnded(Session session, int reason) {
        Log.d("EitvCastController", "onSessionEnded");

        sessionStarted = false;
        if (playerView != null) {
            playerView.seekTo(lastPosition);
            playerView.showCastState(isConnected(), "");
        }
    }

    /**
     * Starting a session is what triggers loading the current item on the receiver.
     */
    @Override
    public void onSessionStarted(Session session, String id) {
        Log.d("EitvCastController", "onSessionStarted");
        sessionStarted = true;
        startPlayback();
    }

    /**
     * Ending the session also clears the local loading indicator in stopCasting.
     */
    @Override
    public void onSessionStartFailed(Session session, int reason) {
        Log.d("EitvCastController", "onSessionStartFailed");
        stopCasting();
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        Log.d("EitvCastController", "onSessionResumed");
        if (playerView != null) {
            playerView.showCastState(isConnected(), getDeviceName());
        }
    }

    @Override
    public void onSessionResumeFailed(Session session, int reason) {
        Log.d("EitvCastController", "onSessionResumeFailed");
        stopCasting();
    }

    @Override
    public void onSessionStarting(Session session) {
        Log.d("EitvCastController", "onSessionStarting");
    }

    /**
     * Runs before onSessionEnded, which seeks to the position stored here. If the receiver had
     * already played the item to its end, the local player is reset as well.
     */
    @Override
    public void onSessionEnding(Session session) {
        Log.d("EitvCastController", "onSessionEnding");

        if (remoteMediaClient != null) {
            MediaStatus status = remoteMediaClient.getMediaStatus();
            if (status != null) {
                // Remember where the remote playback was, to resume locally
                lastPosition = status.getStreamPosition();
                if (status.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE &&
                        status.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED &&
                        playerView != null) {
                    playerView.reset();
                }
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        showError(t.getMessage());
    }

    /**
     * Only a successful SignedLink body is turned into a load request; other successful bodies are
     * ignored, and an HTTP error shows its status code and ends the session.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof SignedLink) {
                SignedLink signedLink = (SignedLink) response.body();

                // Metadata comes from the media info first and the channel second, the same order
                // startPlayback used to choose what to request.
                MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                if (mediaInfo != null) {
                    metadata.putString(MediaMetadata.KEY_TITLE, mediaInfo.name);
                    // A custom metadata key carries the web play URL of the same collection and
                    // id.
                    metadata.putString("window.location", HttpRequester.getDefaultWebViewPlayUrl(mediaInfo.collection, mediaInfo.id));
                    String imageSrc = ImageLoader.resolveUrl(mediaInfo.thumb_url);
                    metadata.addImage(new WebImage(Uri.parse(imageSrc)));
                } else if (channel != null) {
                    metadata.putString(MediaMetadata.KEY_TITLE, channel.name);
                    metadata.putString("window.location", HttpRequester.getDefaultWebViewPlayUrl(channel.collection, channel.id));
                    String imageSrc = ImageLoader.resolveUrl(channel.thumb_url);
                    metadata.addImage(new WebImage(Uri.parse(imageSrc)));
                }

                // The signed URL is the content address; live items use the live stream type,
                // others buffered, and the content type is the HLS playlist MIME type.
                MediaInfo.Builder builder = new MediaInfo.Builder(signedLink.url);
                if (live) {
                    builder.setStreamType(MediaInfo.STREAM_TYPE_LIVE);
                } else {
                    builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
                }
                builder.setContentType("application/x-mpegURL");
                builder.setMetadata(metadata);

                MediaInfo info = builder.build();
                // With no session manager, nothing is loaded and no error is shown.
                if (sessionManager != null) {
                    CastSession session = sessionManager.getCurrentCastSession();
                    if (session != null) {
                        remoteMediaClient = session.getRemoteMediaClient();
                        if (remoteMediaClient != null) {
                            MediaLoadOptions.Builder bldr = new MediaLoadOptions.Builder();
                            bldr.setAutoplay(true);
                            // Remote playback starts at the local player's current time, so
                            // casting continues where local playback was.
                            bldr.setPlayPosition(playerView.getCurrentTime());

                            MediaLoadOptions options = bldr.build();
                            // Registering this object routes the client's status changes to
                            // onStatusUpdated.
                            remoteMediaClient.registerCallback(this);
                            remoteMediaClient.load(info, options);
                        } else {
                            showError(appContext.get().getString(R.string.cannot_retrieve_remote_client));
                        }
                    } else {
                        showError(appContext.get().getString(R.string.cannot_retrieve_cast_session));
                    }
                }
            }
        } else {
            showError(String.valueOf(response.code()));
        }
    }

    @Override
    public void onStatusUpdated() {
        Log.d("EitvCastController", "onStatusUpdated");
        if (remoteMediaClient != null) {
            MediaStatus status = remoteMediaClient.getMediaStatus();
            if (status != null) {
                Log.d("EitvCastController", "onStatusUpdated: " + status.getPlayerState());
                switch (status.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        playerView.pause();
                        playerView.setLoading(false);
                        updatePlayerState();
                        autoPaused = false;
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE:
                        if (status.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                            if (playerView != null && !autoPaused) {
                                playerView.pause();
                                playerView.setLoading(false);
                                playerView.reset();
                                autoPaused = true;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * endCurrentSession(true) also stops playback on the receiver; the session callbacks
     * onSessionEnding and onSessionEnded follow.
     */
    public void stopCasting() {
        if (sessionManager != null) {
            sessionManager.endCurrentSession(true);
        }
        if (playerView != null) {
            playerView.setLoading(false);
        }
    }

    /**
     * Returns the receiver's friendly name, or an empty string when there is no session manager,
     * session or device, or when the lookup throws.
     */
    public String getDeviceName() {
        String deviceName = "";
        try {
            if (sessionManager != null) {
                CastSession session = sessionManager.getCurrentCastSession();
                if (session != null) {
                    if (session.getCastDevice() != null) {
                        deviceName = session.getCastDevice().getFriendlyName();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceName;
    }

    /**
     * Counts as connected only when the remote player is playing or paused; buffering, idle, or a
     * missing client or status gives false. The client is fetched from the current session when
     * none is cached yet.
     */
    public boolean isConnected() {
        if (remoteMediaClient == null) {
            if (sessionManager != null) {
                CastSession session = sessionManager.getCurrentCastSession();
                if (session != null) {
                    remoteMediaClient = session.getRemoteMediaClient();
                }
            }
        }

        if (remoteMediaClient != null) {
            MediaStatus status = remoteMediaClient.getMediaStatus();
            if (status != null) {
                if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || status.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }
}
