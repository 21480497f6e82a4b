/*
 * Builds and drives an ExoPlayer for either downloaded content, read as HLS through
 * EncryptedDataSourceFactory, or network content, read as HLS or progressive media over HTTP with
 * the session cookies. The setters must run before onCreateView. It inflates the layout, picks the
 * plain or spherical PlayerView and tints the controls, then calls setupLocalContent or
 * setupStreamContent to create the player and its source. Apart from the first prepare of
 * downloaded content, each prepare call wraps the base mediaSource through wrapWithAds, optionally
 * merged with a WebVTT subtitle source by applySubtitle, and passes false for both reset flags.
 * Player state changes start and stop the watermark and a one-second watch timer that reports
 * position and watched percentage to the PlayerCallback. Fullscreen moves videoLayout between
 * fullscreenContainer and a dialog, and the system UI flags follow 300 ms later.
 */
package com.telraren.eitvplay.player.hls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.request.transition.Transition;
import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.Subtitle;
import com.telraren.eitvcloudapi.model.SubtitleList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.download.DownloadManager2;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.faye.ChannelMessage;
import com.telraren.eitvplay.faye.FayeManager;
import com.telraren.eitvplay.image.BaseTarget;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.player.cast.CastController;
import com.telraren.eitvplay.player.loading.MediaLoadTracker;
import com.telraren.eitvplay.player.ui.ProgressListener;
import com.telraren.eitvplay.player.control.PlayerCallback;
import com.telraren.eitvplay.player.control.PlayerControl;
import com.telraren.eitvplay.player.watermark.WatermarkOverlay;
import com.telraren.eitvplay.userinterface.widgets.EpgNavigationWidget;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that plays HLS and other streamed or downloaded video, implements the player control
 * contract, and relays player, load, Faye channel and progress events to the bound PlayerCallback.
 * It owns the player, the fullscreen dialog and two timers; all of them are dropped in onDestroy.
 */
public class HlsPlayerFragment extends BaseFragment implements PlayerControl, Player.EventListener,
        TransferListener, MediaSourceEventListener, FayeManager.FayeListener, ProgressListener {

    private static final String CLASS_NAME = HlsPlayerFragment.class.getName();
    private static final String TAG = "EitvHlsPlayer";

    private PlayerView playerView;
    private DefaultTimeBar timeBar;
    /**
     * Created once per view. setupPlayer builds it for downloaded content, and configurePlayer
     * builds it for streams only while it is null, so later format switches reuse the same
     * instance. onDestroy releases it and sets it back to null, which turns seekTo, pause, stop
     * and the getters into no-ops.
     */
    private SimpleExoPlayer player;
    /**
     * The base source, with no ads wrapper and no subtitle merged in. applySubtitle, the
     * end-of-playback reset and showCastState all rebuild the final source from it, so
     * configurePlayer replaces it on every format change.
     */
    private MediaSource mediaSource;
    /**
     * Kept after source creation because applySubtitle loads the subtitle file through it. For
     * streams it carries the cookie-bearing HTTP factory. For downloaded content it wraps the same
     * EncryptedDataSourceFactory the HLS source reads from. Both versions register this fragment
     * as the transfer listener.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Only configurePlayer assigns this, so it is set only for streamed content, the only path
     * that wires the language button to showMultiEpg.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * Format names offered by the settings menu after the fixed "auto" entry. The settings button
     * appears only when this list is non-empty when setupStreamContent runs.
     */
    private List<String> formats;
    /**
     * Filled either from the server's SubtitleList response or from downloaded files. Entries are
     * matched by name both in the menu and in applySubtitle.
     */
    private List<Subtitle> subtitles;
    /**
     * Built lazily on the first speed menu. The entry at index 3 is the localized default label,
     * which maps to speed 1.0.
     */
    private LinkedList<String> speedOptions;
    private Guide epgGuide;
    private EpgNavigationWidget epgWidget;

    private String streamUrl;
    private String videoId;
    private String contentType;
    private boolean localFile;
    private boolean showTimeBar = true;
    private boolean resumeEnabled;
    private int subtitleTrackCount;
    private int epgIndex;

    private int playbackState;
    /**
     * Remaining automatic player.retry() attempts. onPlayerError decrements it and nothing resets
     * it, so at most three retries happen over the fragment's life.
     */
    private int retryCount = 3;

    private Context context;
    /**
     * Last format passed to configurePlayer, "auto" for the first stream setup. It is used to
     * highlight the menu entry and to skip reconfiguring when the same format is picked again.
     */
    private String currentFormat;
    /**
     * Null until the speed menu first opens, which sets it to the default label.
     */
    private String currentSpeed;
    /**
     * Null when the user has never chosen, an empty string after choosing the disabled entry,
     * otherwise the name of the chosen Subtitle. configurePlayer re-applies it after a format
     * switch.
     */
    private String selectedSubtitle;

    private View decorView;
    /**
     * System UI flags of the activity window, captured before any fullscreen change.
     * scheduleSystemUiUpdate restores them on both windows when fullscreen is false.
     */
    private int defaultUiVisibility;
    private FrameLayout fullscreenContainer;
    private Dialog fullscreenDialog;
    private View dialogDecorView;
    /**
     * Set by enterFullscreen and exitFullscreen, and also by onPlayerStateChanged(int, int) from
     * its mode, so it can be true without the dialog showing.
     */
    private boolean fullscreen;

    private AppCompatTextView castingText;
    private View castMiniController;

    private LinearLayout settingsButtonsLayout;
    private View mainButtonsLayout;
    private RelativeLayout buttonsLayout;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton captionButton;
    private ImageButton languageButton;
    private ImageButton settingsButton;
    private AppCompatTextView speedText;
    private ImageButton fullscreenButton;
    private ProgressBar loadingBar;

    /**
     * Repeating one-second watch tracking timer. At most one exists because startWatchTracking
     * cancels the previous one first.
     */
    private Timer cycleTimer;
    /**
     * One-shot timer from startHideTimer that hides the controller 5000 ms after it is scheduled.
     * Rescheduling cancels the pending one.
     */
    private Timer reconnectTimer;

    /**
     * Counted watched time in milliseconds. Each watch tick adds exactly 1000 while the position
     * is ahead of it, onResume can jump it to the saved position, and the end of playback resets
     * it to 0. The percentages sent to the callback come from it.
     */
    private long watchedMillis;
    /**
     * Seconds, as passed to setSavedPosition.
     */
    private long savedPosition;
    private boolean live;
    /**
     * When true, onPause leaves playback running.
     */
    private boolean keepPlaying;

    private String artworkPath;

    private WatermarkOverlay watermark;
    private RelativeLayout videoLayout;
    /**
     * Set only when wrapWithAds builds an ads source, and replaced on every such call. While it
     * reports loading, watch ticks are skipped and the watermark is not started.
     */
    private MediaLoadTracker adsListener;
    private PlayerCallback playbackListener;
    private ProgressListener epgClickListener;

    /**
     * Blocks a second track dialog until the open one's dismiss callback clears it.
     */
    private boolean menuOpen;
    /**
     * Built on the first subtitle menu and reused afterwards. It reads the fields at click time,
     * so one instance serves every popup.
     */
    private PopupMenu.OnMenuItemClickListener menuListener;
    private boolean sphericalVideo;

    private Activity activity;

    public void setArtworkPath(String artworkPath) {
        this.artworkPath = artworkPath;
    }

    public void setKeepPlaying(boolean keep) {
        this.keepPlaying = keep;
    }

    /**
     * Forwards to the widget when it already exists. Otherwise onCreateView applies the stored
     * index when it creates the widget.
     */
    public void setEpgIndex(int epgIndex) {
        this.epgIndex = epgIndex;
        if (epgWidget != null) {
            epgWidget.setCurrentIndex(epgIndex);
        }
    }

    /**
     * Must be set before onCreateView. A non-null guide there attaches the controller visibility
     * listener and sets up the EPG widget, and enterFullscreen and exitFullscreen move the widget
     * only when the guide is non-null.
     */
    public void setEpgGuide(Guide epgGuide) {
        this.epgGuide = epgGuide;
    }

    public void setEpgClickListener(ProgressListener listener) {
        this.epgClickListener = listener;
    }

    /**
     * Stores the callback that receives all playback reports. For a non-empty channel id it also
     * subscribes this fragment to that Faye channel, so channel events arrive on the FayeListener
     * methods below.
     */
    public void bindPlayback(PlayerCallback listener, String channelId, User user) {
        this.playbackListener = listener;

        if (channelId != null && !channelId.isEmpty()) {
            FayeManager.getInstance().subscribePlayer(channelId, this, user);
        }
    }

    /**
     * Must be called before onCreateView for the settings button to appear. onDestroy clears the
     * list it is given.
     */
    public void setFormats(List<String> formats) {
        this.formats = formats;
    }

    /**
     * For live content, onResume jumps to position 0, the time bar is hidden, the controls
     * auto-hide after 5000 ms and startWatchTracking returns without starting.
     */
    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * The value is in seconds. onResume multiplies it by 1000.
     */
    public void setSavedPosition(int savedPosition) {
        this.savedPosition = savedPosition;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public void setVideoId(String id) {
        this.videoId = id;
    }

    /**
     * Parsed as-is for downloaded content. For streams, configurePlayer treats it as HLS when it
     * contains ".m3u8" and appends a format query parameter; any other URL is played
     * progressively.
     */
    public void setStreamUrl(String url) {
        this.streamUrl = url;
    }

    public void setSubtitleTrackCount(int count) {
        this.subtitleTrackCount = count;
    }

    /**
     * Read in onCreateView to choose setupLocalContent over setupStreamContent. It also makes
     * applySubtitle use local file paths and keeps the READY handler from starting or stopping
     * watch tracking.
     */
    public void setLocalFile(boolean isLocal) {
        this.localFile = isLocal;
    }

    public void setResumeEnabled(boolean enabled) {
        this.resumeEnabled = enabled;
    }

    /**
     * Read in onCreateView to choose the spherical PlayerView, and by wrapWithAds, which adds no
     * ads for spherical video.
     */
    public void setSpherical(boolean spherical) {
        this.sphericalVideo = spherical;
    }

    public void setShowTimeBar(boolean show) {
        this.showTimeBar = show;
    }

    /**
     * Controls
     */

    @Override
    public void seekTo(long progress) {
        // Position in milliseconds. Ignored before the player exists or after onDestroy.
        if (player != null)
            player.seekTo(progress);
    }

    @Override
    public void pause() {
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        if (player != null)
            player.stop();
    }

    @Override
    public long getCurrentTime() {
        if (player != null)
            return  player.getCurrentPosition();

        return 0L;
    }

    @Override
    public long getDuration() {
        if (player != null)
            return player.getDuration();

        return 0L;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the field inherited from BaseFragment, and it is returned in every branch.
        this.rootView = inflater.inflate(R.layout.eitv_player_hls_layout, container, false);

        activity = getActivity();
        // Without an attached activity nothing is set up and a hidden view is returned, so the
        // player, dialog and buttons all stay null.
        if (activity == null) {
            rootView.setVisibility(View.GONE);
            return rootView;
        }

        // get contexts
        context = activity.getBaseContext();

        // get fullscreen window decor view
        Window window = activity.getWindow();
        // Captured before any fullscreen change so that leaving fullscreen can restore the
        // original flags. With no window, decorView stays null and the delayed UI update does
        // nothing.
        if (window != null) {
            decorView = window.getDecorView();
            defaultUiVisibility = decorView.getSystemUiVisibility();
        }

        // get main containers
        fullscreenContainer = rootView.findViewById(R.id.media_player_main_container);
        castingText = rootView.findViewById(R.id.media_payer_casting_text);
        castMiniController = rootView.findViewById(R.id.castMiniController);
        videoLayout = rootView.findViewById(R.id.media_player_video_layout);

        // get player view
        if (sphericalVideo) {
            // Only one of the two PlayerViews in the layout is used. It is made visible here, and
            // the other keeps its layout visibility.
            playerView = rootView.findViewById(R.id.media_player_spherical_video_view);
        } else {
            playerView = rootView.findViewById(R.id.media_player_video_view);
        }
        playerView.setVisibility(View.VISIBLE);
        playerView.setDrawingCacheEnabled(false);

        // The listener reads fullscreenDialog, which setupDialog creates a few lines below, before
        // the controller can become visible. Each visibility change that passes the condition is
        // also reported through onMuteChanged: true when shown, false when hidden.
        if (epgGuide != null) {
            playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    // The EPG overlay follows the controller's visibility only in fullscreen,
                    // while the dialog is showing, or when playbackState equals
                    // Player.STATE_BUFFERING. playbackState is set from the display mode in
                    // onPlayerStateChanged(int, int).
                    if (epgWidget != null && (fullscreen || fullscreenDialog.isShowing() || playbackState == Player.STATE_BUFFERING)) {
                        if (visibility == View.VISIBLE) {
                            epgWidget.setVisibility(View.VISIBLE);

                            if (playbackListener != null)
                                playbackListener.onMuteChanged(true);
                        } else {
                            epgWidget.setVisibility(View.GONE);

                            if (playbackListener != null)
                                playbackListener.onMuteChanged(false);
                        }
                    }
                }
            });
        }

        // setup fullscreen dialog
        setupDialog();

        // get control containers
        mainButtonsLayout = rootView.findViewById(R.id.exo_main_buttons_layout);
        buttonsLayout = rootView.findViewById(R.id.exo_buttons_layout);
        playButton = buttonsLayout.findViewById(R.id.exo_play);
        pauseButton = buttonsLayout.findViewById(R.id.exo_pause);
        loadingBar = buttonsLayout.findViewById(R.id.exo_loading_cast);
        // Hidden until setLoading(true) is called.
        loadingBar.setVisibility(View.GONE);

        // get player buttons
        settingsButtonsLayout = rootView.findViewById(R.id.settings_buttons_layout);
        // These buttons, the play and pause buttons and castingText are all dereferenced by
        // applyColors, which runs next, so each must exist in the layout.
        captionButton = settingsButtonsLayout.findViewById(R.id.caption_button);
        languageButton = settingsButtonsLayout.findViewById(R.id.language_button);
        settingsButton = settingsButtonsLayout.findViewById(R.id.settings_button);
        speedText = settingsButtonsLayout.findViewById(R.id.swap_media_acceleration);
        fullscreenButton = settingsButtonsLayout.findViewById(R.id.fullscreen_button);

        // apply instance colors
        applyColors();

        // hide buttons by default
        captionButton.setVisibility(View.GONE);
        languageButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);

        // Both branches end with a player built and prepared, with play-when-ready set.
        if (localFile) {
            setupLocalContent();
        } else {
            setupStreamContent();
        }

        // setup watermark
        User user = getUser();
        Instance instance = getInstance();
        // The watermark shows only for a signed-in user when the instance enables it. Its text is
        // the user's name and email on two lines.
        if (user != null && instance.instanceInfo.player_watermark) {
            AppCompatTextView watermarkTextView = rootView.findViewById(R.id.media_player_watermark);
            watermarkTextView.setText(String.format("%s\n%s", user.userInfo.name, user.userInfo.email));

            // Sum of the show and hide values, passed to WatermarkOverlay between them. With show
            // 5 and hide 10, the overlay gets hide 10, total 15 and show 5.
            int totalWatermarkTime = getInstance().instanceInfo.player_watermark_show + getInstance().instanceInfo.player_watermark_hide;

            watermark = new WatermarkOverlay(activity,
                    watermarkTextView,
                    getInstance().instanceInfo.player_watermark_hide,
                    totalWatermarkTime,
                    getInstance().instanceInfo.player_watermark_show);

            // Fitting waits for the first global layout so the PlayerView has its real size. The
            // listener removes itself, so the fit runs once per registration. enterFullscreen and
            // onPlayerStateChanged(int, int) register the same one-shot fit after size changes.
            playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    watermark.fitTo(playerView);
                    playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // The widget gets its click listener, guide and index here, so setEpgClickListener must
        // also be called before onCreateView.
        if (epgGuide != null) {
            epgWidget = rootView.findViewById(R.id.epg_navigation_layout);
            epgWidget.applyInstanceColors(getInstance());
            epgWidget.setIsMultiEpgEnabled(true);
            epgWidget.setEpgNavigationClickListener(epgClickListener);
            epgWidget.setEpgGuide(epgGuide);
            epgWidget.setCurrentIndex(epgIndex);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timers go first so no pending task posts work after the views below are cleared.
        // Their tasks also check activity, which is nulled further down.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        cancelWatchTimer();

        if (watermark != null)
            watermark.stop();

        // Playback stops and the surface is detached, then the listener is removed before release
        // so this fragment receives no further player events.
        if (player != null) {
            player.setPlayWhenReady(false);
            player.setVideoSurface(null);
            player.removeListener(this);
            player.release();
            player = null;
        }

        if (formats != null) {
            formats.clear();
            formats = null;
        }

        if (subtitles != null) {
            subtitles.clear();
            subtitles = null;
        }

        // The dialog may still be showing in fullscreen, so it is dismissed before the reference
        // is dropped.
        if (fullscreenDialog != null) {
            fullscreenDialog.dismiss();
            fullscreenDialog = null;
        }

        clearViews(fullscreenContainer);
        activity = null;
        context = null;

        dataSourceFactory = null;
        mediaSource = null;

        artworkPath = null;
        videoId = null;
        streamUrl = null;

        playbackListener = null;

        currentFormat = null;
        currentSpeed = null;

        decorView = null;
        fullscreenContainer = null;
        castingText = null;
        castMiniController = null;
        playerView = null;
        settingsButtonsLayout = null;
        mainButtonsLayout = null;
        buttonsLayout = null;
        playButton = null;
        pauseButton = null;
        timeBar = null;

        dialogDecorView = null;
        captionButton = null;
        languageButton = null;
        settingsButton = null;
        speedText = null;
        fullscreenButton = null;
        loadingBar = null;

        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (player != null) {
            // Live streams restart at position 0 on every resume. Otherwise, with resume enabled,
            // the saved seconds are used only if they lie ahead of the watched counter. For
            // example, saved 90 gives 90000 ms; with 30000 ms watched, the player seeks to 90000
            // and the counter jumps there, so tracking continues from that point.
            if (live) {
                player.seekTo(0);
            } else if (resumeEnabled && savedPosition * 1000L > watchedMillis) {
                watchedMillis = savedPosition * 1000L;
                seekTo(watchedMillis);
            }

            // Playback restarts on every resume that finds a player, undoing the pause from
            // onPause.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (player != null && !keepPlaying) {
            player.setPlayWhenReady(false);
        }
    }

    private void setupStreamContent() {
        if (artworkPath != null && !artworkPath.isEmpty()) {
            // The artwork loads asynchronously through ImageLoader. Only a Bitmap result becomes
            // the PlayerView's default artwork; other resource types are ignored.
            final BaseTarget target = new BaseTarget() {
                @Override
                public void onResourceReady(Object o, Transition transition) {
                    super.onResourceReady(o, transition);

                    if (o instanceof Bitmap) {
                        playerView.setDefaultArtwork(new BitmapDrawable(playerView.getResources(), (Bitmap) o));
                    }
                }
            };

            ImageLoader.loadIntoTarget(context, artworkPath, target);
        }

        // The settings button opens the format menu only when alternative formats exist, and stays
        // hidden otherwise.
        if (formats != null && !formats.isEmpty()) {
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFormatMenu(view);
                }
            });
        }

        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeedMenu(view);
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        // When a fragment tagged "multiepgfragment" exists and is resumed, the fullscreen and
        // speed controls are hidden.
        if (getFragmentManager().findFragmentByTag("multiepgfragment") != null && getFragmentManager().findFragmentByTag("multiepgfragment").isResumed()) {
            fullscreenButton.setVisibility(View.GONE);
            speedText.setVisibility(View.GONE);
        }

        View timerView = rootView.findViewById(R.id.exo_position);
        timeBar = rootView.findViewById(R.id.exo_progress);
        View durationView = rootView.findViewById(R.id.exo_duration);

        // Live streams, and callers that turned the time bar off, lose the position, bar and
        // duration views. The settings row is then given full width with a fixed gravity.
        if (live || !showTimeBar) {
            timerView.setVisibility(View.GONE);
            timeBar.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);

            LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            localLayoutParams.gravity = 8388613;

            settingsButtonsLayout.setLayoutParams(localLayoutParams);
        }

        // show the language button only if more than one track is available
        if (subtitleTrackCount > 1) {
            if (languageButton != null) {
                // The click opens TrackSelectionDialog through showMultiEpg, which still returns
                // early when the dialog has nothing to show.
                languageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMultiEpg(view);
                    }
                });
            }

            languageButton.setVisibility(View.VISIBLE);
        }

        // get subtitles only for videos
        if (subtitles != null) {
            subtitles.clear();
        }

        // Subtitles are requested only when a video id exists. A failure or an empty result leaves
        // the caption button hidden.
        if (videoId != null && !videoId.isEmpty()) {
            HttpRequester.requestSubtitlesList(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful() && response.body() instanceof SubtitleList) {
                        SubtitleList result = (SubtitleList) response.body();
                        // The caption button is checked for null because the response can arrive
                        // after onDestroy has cleared the views.
                        if (result.subtitles != null && result.subtitles.size() > 0) {
                            subtitles = result.subtitles;
                            if (captionButton != null) {
                                captionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showSubtitleMenu(view);
                                    }
                                });
                                captionButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }, "videos", videoId);
        }

        // setup player
        configurePlayer("auto");
    }

    private void setupLocalContent() {
        if (artworkPath != null && !artworkPath.isEmpty()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Downloaded artwork is decoded synchronously from the file path as ARGB_8888 and set
            // as the default artwork.
            Bitmap largeFormat = BitmapFactory.decodeFile(artworkPath, options);
            playerView.setDefaultArtwork(new BitmapDrawable(getResources(), largeFormat));
        }

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!fullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        // The player is created before subtitles are collected, so dataSourceFactory, which
        // applySubtitle needs, is already set when the caption button becomes usable.
        setupPlayer();

        // Each downloaded subtitle file becomes a Subtitle whose name is the file name and whose
        // localPath is the file path. applySubtitle uses localPath for downloaded content.
        List<File> subtitles = DownloadManager2.getInstance().getSubtitleFiles(contentType, videoId);
        if (subtitles != null && subtitles.size() > 0) {
            this.subtitles = new LinkedList<>();

            for (File file : subtitles) {
                Subtitle subtitle = new Subtitle();
                subtitle.name = file.getName();
                subtitle.localPath = file.toString();

                this.subtitles.add(subtitle);
            }

            captionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubtitleMenu(v);
                }
            });

            captionButton.setVisibility(View.VISIBLE);
        } else {
            captionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the player for downloaded content. It creates a fresh player with its own
     * DefaultTrackSelector and an HLS source read through EncryptedDataSourceFactory, registers
     * this fragment as event listener, then prepares and plays. Unlike configurePlayer, it adds no
     * ads wrapper, buffer settings, audio attributes or source event listener.
     */
    private void setupPlayer() {
        // create player
        player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(new DefaultTrackSelector()).build();
        playerView.setPlayer(player);

        // build player source
        Uri uri = Uri.parse(streamUrl);
        EncryptedDataSourceFactory factory = new EncryptedDataSourceFactory();
        // Kept for applySubtitle; the HLS source below reads from factory directly.
        dataSourceFactory = new DefaultDataSourceFactory(context, this, factory);
        mediaSource = new HlsMediaSource.Factory(factory).createMediaSource(uri);

        // listen to player events
        player.addListener(this);

        // add media source
        player.prepare(mediaSource);

        // start playback
        player.setPlayWhenReady(true);
    }

    /**
     * Builds the HTTP pipeline and media source for the given format, creates the player the first
     * time, and prepares it. Called with "auto" from setupStreamContent and again with a new name
     * from the format menu, where the existing player is re-prepared without resetting position or
     * state.
     */
    private void configurePlayer(String format) {
        Log.d(TAG, "configurePlayer: format: " + format);

        // default ua + bandwidth meter
        String userAgent = System.getProperty("http.agent");
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter, 8000, 8000, true);
        // Session cookies from HttpRequester are set as a default request property, so every
        // manifest and segment request made through this factory carries them.
        String cookies = HttpRequester.getCookies();
        if (cookies != null && !cookies.isEmpty()) {
            HttpDataSource.RequestProperties headers = httpDataSourceFactory.getDefaultRequestProperties();
            headers.set("Cookie", HttpRequester.getCookies());
        }

        dataSourceFactory = new DefaultDataSourceFactory(context, this, httpDataSourceFactory);

        currentFormat = format;

        // The format travels as a query parameter. "live.m3u8?token=a" becomes
        // "live.m3u8?token=a&format=auto", and "live.m3u8" becomes "live.m3u8?format=auto". URLs
        // without ".m3u8" are played progressively and ignore the format.
        if (streamUrl.contains(".m3u8")) {
            Uri uri;
            if (streamUrl.contains("?")) {
                uri = Uri.parse(streamUrl + "&format=" + format);
            } else {
                uri = Uri.parse(streamUrl + "?format=" + format);
            }
            Log.d(TAG, "configurePlayer: URI: " + uri.toString());
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            Uri uri = Uri.parse(streamUrl);
            Log.d(TAG, "configurePlayer: URI: " + uri.toString());
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        // The Handler binds to the calling thread's looper, so load events reach the
        // MediaSourceEventListener methods on the thread that configured the player.
        mediaSource.addEventListener(new Handler(), this);

        // The player is built only once. The preferred audio language comes from the instance, and
        // this trackSelector is the one later handed to TrackSelectionDialog.
        if (player == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);

            // create default parameters
            DefaultTrackSelector.ParametersBuilder builder = new DefaultTrackSelector.ParametersBuilder();
            builder.setPreferredAudioLanguage(getInstance().instanceInfo.language);
            DefaultTrackSelector.Parameters parameters = builder.build();

            // apply defined parameters
            AdaptiveTrackSelection.Factory trackFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(trackFactory);
            // The allocator trims on reset and hands out 512-byte blocks, and the load control
            // below is built on it.
            DefaultAllocator defaultAllocator = new DefaultAllocator(true, 512);
            defaultAllocator.setTargetBufferSize(512);

            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
            loadControlBuilder.setAllocator(defaultAllocator);

            trackSelector.setParameters(parameters);
            // Buffer durations worked through: min is 15 * 1000 = 15000 ms and max is max(15000,
            // 16666) = 16666 ms. Playback starts after 5 * 500 = 2500 ms, and after a rebuffer
            // after 5 * 1000 = 5000 ms.
            int secondsInMillis = 15;
            int minBufferMs = secondsInMillis * 1000;
            int maxBufferMs = Math.max(minBufferMs, 16666);
            int bufferForPlaybackMs = 5 * 500;
            int bufferForPlaybackAfterRebufferMs = 5 * 1000;
            loadControlBuilder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
            loadControlBuilder.setTargetBufferBytes(512);
            // With time prioritized over size, the duration thresholds above govern loading rather
            // than the 512-byte target.
            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
            DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();

            // build player
            player = new SimpleExoPlayer.Builder(getContext(), renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();

            player.addListener(this);
            playerView.setPlayer(player);
        }

        playerView.requestFocus();
        playerView.hideController();

        // For live streams the controller is shown and a 5000 ms hide is scheduled. resetControls
        // has already scheduled one; startHideTimer cancels it and schedules a fresh one, leaving
        // a single pending hide.
        if (live) {
            resetControls();
            startHideTimer();
        }

        // With theming on, embedded subtitle styles are ignored and captions use the instance's
        // font and background colours. Any later applySubtitle call replaces this style.
        if (getInstance() != null && ThemeUtils.isThemeEnabled()) {
            // prepare subtitle style
            int textColor = Color.parseColor(getInstance().instanceInfo.color_primary_font);
            int backgroundColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
            CaptionStyleCompat subtitleStyle = new CaptionStyleCompat(textColor,
                    backgroundColor,
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_NONE,
                    Color.TRANSPARENT,
                    null);

            SubtitleView subtiltleView = playerView.getSubtitleView();
            subtiltleView.setApplyEmbeddedStyles(false);
            subtiltleView.setStyle(subtitleStyle);
        }

        // After a format switch, applySubtitle merges a previously chosen subtitle back in;
        // otherwise the ads-wrapped source is prepared. Both keep the current position because the
        // reset flags are false.
        if (selectedSubtitle != null && !selectedSubtitle.isEmpty()) {
            applySubtitle();
        } else {
            player.prepare(wrapWithAds(mediaSource), false, false);
        }

        AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();
        audioBuilder.setUsage(1);
        audioBuilder.setContentType(3);
        AudioAttributes attributes = audioBuilder.build();
        // The second argument turns on audio focus handling, so the player manages focus itself
        // before playback starts.
        player.setAudioAttributes(attributes, true);
        player.setPlayWhenReady(true);


        // Re-applies the fullscreen or default system UI flags, since a format switch can happen
        // while in fullscreen.
        scheduleSystemUiUpdate();
    }

    private void scheduleSystemUiUpdate() {
        // The UI flags are applied 300 ms later instead of at once, which gives dialogs, popups
        // and layout changes time to settle first. A null decorView, set by onDestroy, turns the call
        // into a no-op.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (decorView == null)
                        return;

                    // Fullscreen hides the navigation and status bars and lays out under them.
                    // From KitKat on, sticky immersive mode is added so bars revealed by a swipe
                    // hide again.
                    if (fullscreen) {
                        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        }

                        decorView.setSystemUiVisibility(flags);

                        // The dialog has its own window, so its decor view needs the same flags as
                        // the activity's.
                        if (fullscreenDialog != null && dialogDecorView != null) {
                            dialogDecorView.setSystemUiVisibility(flags);
                        }
                    } else {
                        decorView.setSystemUiVisibility(defaultUiVisibility);

                        if (fullscreenDialog != null && dialogDecorView != null) {
                            dialogDecorView.setSystemUiVisibility(defaultUiVisibility);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(runnable, 300);
    }

    private void applyColors() {
        // The defaults are white text on the accent colour. With theming enabled and an instance
        // present, the instance's primary font and background colours replace them.
        int textColor = getResources().getColor(R.color.white);
        int backgroundColor = getResources().getColor(R.color.colorAccent);
        if (getInstance() != null && ThemeUtils.isThemeEnabled()) {
            textColor = Color.parseColor(getInstance().instanceInfo.color_primary_font);
            backgroundColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
        }

        // bottom buttons
        captionButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        // Each button is tinted twice: the icon with the text colour and its background drawable
        // with the background colour.
        captionButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        languageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        languageButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        speedText.setTextColor(textColor);
        speedText.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        settingsButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        settingsButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        fullscreenButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        fullscreenButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        // center buttons
        playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        playButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        pauseButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

        // player bar
        if (timeBar != null) {
            // timeBar is assigned later, in setupStreamContent, so on a first view creation it is
            // still null here and this tint is skipped.
            ColorStateList states = ColorStateList.valueOf(backgroundColor);
            ViewCompat.setBackgroundTintList(timeBar, states);
        }

        castingText.setTextColor(textColor);
        castingText.setBackgroundColor(backgroundColor);

        // SRC_IN keeps the spinner's shape and paints it fully in the text colour.
        loadingBar.getIndeterminateDrawable().setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Lists "auto" followed by every format, with the current one coloured. Picking a different
     * one rebuilds the source through configurePlayer.
     */
    private void showFormatMenu(View v) {
        PopupMenu popup = new PopupMenu(activity, v);

        popup.getMenu().add("auto");
        // The menu index is the format index plus one because "auto" sits at 0. With formats [a,
        // b] and currentFormat b, index 2 is highlighted. When currentFormat matches none of them,
        // as with "auto", index 0 stays.
        int menuIndex = 0;
        for (int i = 0; i < formats.size(); i++) {
            String format = formats.get(i);
            popup.getMenu().add(format);
            if (format.equals(currentFormat))
                menuIndex = i + 1;
        }

        MenuItem selectedItem = popup.getMenu().getItem(menuIndex);
        int customColor = getInstance() != null && ThemeUtils.isThemeEnabled() ? Color.parseColor(getInstance().instanceInfo.color_primary_bg) : getResources().getColor(R.color.colorAccent);
        SpannableString s = new SpannableString(selectedItem.getTitle());
        s.setSpan(new ForegroundColorSpan(customColor), 0, s.length(), 0);
        selectedItem.setTitle(s);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String newFormat = menuItem.getTitle().toString();

                if (!currentFormat.equals(newFormat)) {
                    configurePlayer(newFormat);
                }

                return true;
            }
        });
        // Closing the popup re-applies the system UI flags through the delayed update.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                scheduleSystemUiUpdate();
            }
        });
        popup.show();
    }

    private void showSpeedMenu(View v) {
        PopupMenu popup = new PopupMenu(activity, v);

        // Menu indices follow this list: 0.25, 0.5, 0.75, the default label, 1.25, 1.5, 1.75, 2.
        if (speedOptions == null) {
            speedOptions = new LinkedList<>();
            speedOptions.add("0.25");
            speedOptions.add("0.5");
            speedOptions.add("0.75");
            speedOptions.add(getResources().getString(R.string.media_acceleration_default));
            speedOptions.add("1.25");
            speedOptions.add("1.5");
            speedOptions.add("1.75");
            speedOptions.add("2");
        }

        int menuIndex = 0;
        for (int i = 0; i < speedOptions.size(); i++) {
            String speed = speedOptions.get(i);
            popup.getMenu().add(speed);
            // On the first open currentSpeed is null. The first iteration sets it to the default
            // label, shows it on speedText and picks index 3, and later iterations match normally.
            // With currentSpeed "1.5", index 5 is highlighted.
            if (currentSpeed == null) {
                currentSpeed = getResources().getString(R.string.media_acceleration_default);
                speedText.setText(currentSpeed);
                menuIndex = 3;
            } else if (speed.equals(currentSpeed)) {
                menuIndex = i;
            }
        }

        MenuItem selectedItem = popup.getMenu().getItem(menuIndex);
        int customColor = getInstance() != null && ThemeUtils.isThemeEnabled() ? Color.parseColor(getInstance().instanceInfo.color_primary_bg) : getResources().getColor(R.color.colorAccent);
        SpannableString s = new SpannableString(selectedItem.getTitle());
        s.setSpan(new ForegroundColorSpan(customColor), 0, s.length(), 0);
        selectedItem.setTitle(s);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String newSpeed = menuItem.getTitle().toString();

                if (!currentSpeed.equals(newSpeed)) {
                    currentSpeed = newSpeed;
                    speedText.setText(currentSpeed);

                    float parameter = 1.0f;
                    // The default label maps to 1.0, and any other title is parsed as a number, so
                    // "0.25" gives speed 0.25. Picking the current speed again does nothing.
                    if (!newSpeed.equals(getResources().getString(R.string.media_acceleration_default))) {
                        parameter = Float.parseFloat(newSpeed);
                    }
                    PlaybackParameters playbackParameters = new PlaybackParameters(parameter);

                    if (player != null)
                        player.setPlaybackParameters(playbackParameters);
                }

                return true;
            }
        });
        popup.show();
    }

    private void showSubtitleMenu(View v) {
        PopupMenu popup = new PopupMenu(activity, v);

        // The disabled entry is index 0, and subtitles follow at their list index plus one. With
        // no selection, or the empty string left after disabling, index 0 is highlighted.
        popup.getMenu().add(activity.getResources().getString(R.string.cc_disabled));

        int menuIndex = 0;

        for (int i = 0; i < subtitles.size(); i++) {
            Subtitle subtitle = subtitles.get(i);
            popup.getMenu().add(subtitle.name);

            if (subtitle.name.equals(selectedSubtitle)) {
                menuIndex = i + 1;
            }
        }

        MenuItem item = popup.getMenu().getItem(menuIndex);
        if (getInstance() != null && ThemeUtils.isThemeEnabled()) {
            int customColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(customColor), 0, s.length(), 0);
            item.setTitle(s);
        } else {
            item.setTitle(item.getTitle());
        }

        if (menuListener == null) {
            menuListener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    String newSubtitle = menuItem.getTitle().toString();

                    // Any choice is applied when nothing was chosen before. The disabled entry
                    // stores an empty string, which matches no subtitle in applySubtitle, so the
                    // plain source is prepared. A name not found in the list leaves
                    // selectedSubtitle unchanged before it is re-applied.
                    if (selectedSubtitle == null || !selectedSubtitle.equals(newSubtitle)) {
                        if (!newSubtitle.equals(activity.getResources().getString(R.string.cc_disabled))) {
                            for (int i = 0; i < subtitles.size(); i++) {
                                Subtitle subtitle = subtitles.get(i);

                                if (subtitle.name.equals(newSubtitle)) {
                                    selectedSubtitle = subtitle.name;
                                    break;
                                }
                            }
                        } else {
                            selectedSubtitle = "";
                        }

                        applySubtitle();
                    }

                    return true;
                }
            };
        }

        popup.setOnMenuItemClickListener(menuListener);
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                scheduleSystemUiUpdate();
            }
        });
        popup.show();
    }

    private void setupDialog() {
        // A back press in the dialog first returns the video to the fragment, then lets the dialog
        // handle back as usual.
        fullscreenDialog = new AppCompatDialog(activity, R.style.AppTheme_EitvPlayer) {
            @Override
            public void onBackPressed() {
                // The check also covers the dialog showing while fullscreen is false, which
                // onPlayerStateChanged(int, int) can produce.
                if (fullscreen || fullscreenDialog.isShowing()) {
                    exitFullscreen();
                }

                super.onBackPressed();
            }
        };

        // dialogDecorView receives the same system UI flags as the activity window, from
        // scheduleSystemUiUpdate and onPlayerStateChanged(int, int).
        Window window = fullscreenDialog.getWindow();
        if (window != null) {
            dialogDecorView = window.getDecorView();
        }
    }

    /**
     * Moves videoLayout out of the fragment into the fullscreen dialog and brings the EPG widget
     * along inside it. It then swaps the button icon, refits the watermark after layout and
     * schedules the immersive flags. fullscreen is set first so the delayed UI update sees the new
     * state.
     */
    private void enterFullscreen() {
        fullscreen = true;
        ((ViewGroup) videoLayout.getParent()).removeView(videoLayout);

        // The EPG widget is detached from its current parent and placed inside videoLayout, so it
        // appears over the video in the dialog.
        if (epgGuide != null) {
            if (epgWidget != null && epgWidget.getParent() != null)
                ((ViewGroup) epgWidget.getParent()).removeView(epgWidget);

            videoLayout.addView(epgWidget);
            epgWidget.setVisibility(View.VISIBLE);
        }

        // A view can have only one parent, which is why videoLayout was removed from its old
        // parent above before being added to the dialog.
        ViewGroup.LayoutParams properties = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullscreenDialog.addContentView(videoLayout, properties);
        fullscreenDialog.show();

        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.exit_fullscreen_button));

        if (watermark != null) {
            playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    watermark.fitTo(playerView);
                    playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        scheduleSystemUiUpdate();
    }

    /**
     * Reverses enterFullscreen. videoLayout goes back into fullscreenContainer, and the EPG widget
     * goes back into rootView, hidden; this cast requires rootView to be a FrameLayout. The dialog
     * is dismissed only after its content has been moved out.
     */
    private void exitFullscreen() {
        fullscreen = false;
        ((ViewGroup) videoLayout.getParent()).removeView(videoLayout);

        fullscreenContainer.addView(videoLayout);

        if (epgGuide != null) {
            if (epgWidget != null && epgWidget.getParent() != null)
                ((ViewGroup) epgWidget.getParent()).removeView(epgWidget);

            ((FrameLayout) rootView).addView(epgWidget);
            epgWidget.setVisibility(View.GONE);
        }

        fullscreenDialog.dismiss();

        fullscreenButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.fullscreen_button));

        scheduleSystemUiUpdate();
    }

    /**
     * Prepares the base source merged with the chosen subtitle, or the base source alone when none
     * matches, in both cases through the ads wrapper.
     */
    private void applySubtitle() {
        String selected = null;
        for (Subtitle subtitle : subtitles) {
            // Without a video id the loop ends at once, so no subtitle is applied for either
            // streams or downloaded content.
            if (videoId == null || videoId.isEmpty()) {
                break;
            }

            // Downloaded content uses the file path, and streams use the subtitle URL that
            // HttpRequester builds from the video and subtitle ids. With duplicate names, the last
            // match wins.
            if (subtitle.name.equals(selectedSubtitle)) {
                if (localFile) {
                    selected = subtitle.localPath;
                } else {
                    selected = HttpRequester.getDefaultVideoSubtitleUrl(videoId, subtitle.id);
                }
                selectedSubtitle = subtitle.name;
            }
        }

        if (selected != null && !selected.isEmpty()) {
            Uri uri = Uri.parse(selected);
            // Every subtitle is treated as WebVTT and marked as the default text track, so it
            // shows as soon as it is merged.
            Format format = Format.createTextSampleFormat("", "text/vtt", C.SELECTION_FLAG_DEFAULT, "");

            SingleSampleMediaSource subtitleSource = new SingleSampleMediaSource
                    .Factory(dataSourceFactory)
                    .createMediaSource(uri, format, 0L);

            MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, subtitleSource);

            // False reset flags keep the playback position, so changing subtitles does not restart
            // the video.
            player.prepare(wrapWithAds(mergedSource), false, false);
        } else {
            player.prepare(wrapWithAds(mediaSource), false, false);
        }

        // On each call this fixed white-on-black style replaces any themed style set in
        // configurePlayer.
        CaptionStyleCompat style = new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, 2, Color.TRANSPARENT, null);
        playerView.getSubtitleView().setStyle(style);
    }

    private void showMultiEpg(View v) {
        if (menuOpen) {
            return;
        }

        // Opens nothing when TrackSelectionDialog reports no selectable tracks for trackSelector.
        if (!TrackSelectionDialog.shouldShowTrackSelection(trackSelector)) {
            return;
        }

        menuOpen = true;
        // menuOpen is set before showing and cleared by the dismiss callback.
        TrackSelectionDialog d = TrackSelectionDialog.newInstance(trackSelector, dialogInterface -> menuOpen = false);
        d.show(getFragmentManager(), null);
        d.setInstance(getInstance());
    }

    /**
     * Wraps a source with IMA ads when the instance has a non-empty ad tag URL, the content type
     * is "videos" and the video is not spherical; otherwise it returns the source unchanged. Each
     * wrap creates a new loader and replaces adsListener. Every prepare except setupPlayer's goes
     * through here.
     */
    private MediaSource wrapWithAds(MediaSource source) {
        if (getInstance() == null)
            return source;

        if (getInstance().instanceInfo.ad_tag_url != null &&
                !getInstance().instanceInfo.ad_tag_url.isEmpty() &&
                contentType != null &&
                contentType.equals("videos") && !sphericalVideo) {
            Uri adTagUri = Uri.parse(getInstance().instanceInfo.ad_tag_url);
            AdsLoader adsLoader = new ImaAdsLoader(getContext(), adTagUri);
            adsLoader.setPlayer(player);
            DataSource.Factory adsDataSourceFactory = new DefaultDataSourceFactory(getContext(), System.getProperty("http.agent"));
            // The ads source plays ads from the tag URI around the content and shows them in
            // playerView, with the loader bound to the current player above.
            AdsMediaSource adsMediaSource = new AdsMediaSource(source, new DataSpec(adTagUri), adTagUri, new DefaultMediaSourceFactory(adsDataSourceFactory), adsLoader, playerView);

            // Its idle and busy callbacks only log. Other code reads its loading state to pause
            // watch tracking and hold back the watermark.
            adsListener = new MediaLoadTracker() {
                @Override
                public void onIdle() {
                    Log.d(TAG, "onAdsFinish");
                }

                @Override
                public void onBusy() {
                    Log.d(TAG, "onAdsStarted");
                }
            };

            adsMediaSource.addEventListener(new Handler(), adsListener);
            return adsMediaSource;
        }

        return source;
    }

    public String getClassName() {
        return CLASS_NAME;
    }

    private void hideControls() {
        if (playerView != null)
            playerView.hideController();
    }

    /**
     * Runs only for non-live content, and replaces any running tracking timer.
     */
    private void startWatchTracking() {
        if (live)
            return;

        if (cycleTimer != null) {
            cycleTimer.cancel();
            cycleTimer = null;
        }

        // The timer fires immediately and then every 1000 ms on a background thread. The work is
        // posted to the UI thread, and the activity null check stops updates once onDestroy has cleared
        // it.
        cycleTimer = new Timer();
        cycleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adsListener != null && adsListener.isLoading()) {
                                // do not track during ads
                                return;
                            }

                            // Counts one second per tick only while the position is ahead of the
                            // counter, so pausing, seeking back or rebuffering adds nothing.
                            // Example: with a duration of 200000 ms and a counter of 49000 ms, the
                            // tick makes it 50000 and reports 50000 * 100 / 200000 = 25 percent.
                            // Integer division truncates.
                            if (getCurrentTime() > watchedMillis) {
                                watchedMillis = watchedMillis + 1000L;
                                int percentage = (int) (watchedMillis * 100 / getDuration());
                                Log.d(TAG, "watched percentage: " + percentage + "%");

                                // The callback receives the current position and the percentage
                                // through onSeekRequested.
                                if (playbackListener != null)
                                    playbackListener.onSeekRequested(player.getCurrentPosition(), percentage);
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Shows the controller and, for live streams, schedules it to hide after 5000 ms.
     */
    private void resetControls() {
        if (playerView != null) {
            playerView.showController();

            if (live)
                startHideTimer();
        }
    }

    private void cancelWatchTimer() {
        if (cycleTimer != null) {
            cycleTimer.cancel();
            cycleTimer = null;
        }
    }

    /**
     * Hides the controller 5000 ms later on the UI thread. Rescheduling first cancels any pending
     * hide, and the task does nothing once onDestroy has cleared activity.
     */
    private void startHideTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideControls();
                        }
                    });
                }
            }
        }, 5000);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d(TAG, "onTracksChanged");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onLoadingChanged: isLoading: " + isLoading);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "onRepeatModeChanged: " + repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "onShuffleModeEnabledChanged: " + shuffleModeEnabled);
    }

    /**
     * Reports the error text to the callback, hides the video and retries while attempts remain.
     * The video reappears when the READY branch below sees playback resume.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Log.d(TAG, "onPlayerError: " + e.getMessage());

        e.printStackTrace();

        if (playbackListener != null) {
            String message = e.getMessage();
            // When the exception has no message, the cause's message is used. The callback still
            // receives null when neither has one.
            if (message == null) {
                if (e.getCause() != null)
                    message = e.getCause().getMessage();
            }
            playbackListener.onDeviceSelected(message);
        }

        playerView.setVisibility(View.GONE);

        if (player != null) {
            if (retryCount > 0) {
                player.retry();
                retryCount--;
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d(TAG, "onPositionDiscontinuity: " + reason);
    }

    /**
     * Each processed seek is reported to the callback through onCastError.
     */
    @Override
    public void onSeekProcessed() {
        Log.d(TAG, "onSeekProcessed");

        if (playbackListener != null)
            playbackListener.onCastError();
    }

    /**
     * Handles the end of playback first. Then, for READY, it updates the cast display, watermark,
     * callback and watch timer according to playWhenReady.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "playbackState: " + state);

        if (state == ExoPlayer.STATE_ENDED && playWhenReady) {
            if (playbackListener != null)
                playbackListener.onVolumeRequested();

            // count the last second as watched and cap the percentage at 100
            watchedMillis = watchedMillis + 1000L;
            // The percentage is capped because the extra second can push it past 100. With a
            // duration of 60000 ms and 60000 counted, 61000 * 100 / 60000 = 101, which is reported
            // as 100.
            int percentage = (int) (watchedMillis * 100 / getDuration());
            if (percentage > 100) {
                percentage = 100;
            }
            Log.d(TAG, "watched percentage: " + percentage + "%");

            if (playbackListener != null)
                playbackListener.onSeekRequested(player.getCurrentPosition(), percentage);

            // After reporting, the counter resets and the player rewinds, stops and is prepared
            // again through the ads wrapper but paused. The content then sits ready at its start
            // without playing.
            watchedMillis = 0L;
            player.seekTo(0);
            player.stop();
            player.prepare(wrapWithAds(mediaSource), false, false);
            player.setPlayWhenReady(false);

            if (watermark != null) {
                watermark.stop();
            }

            hideControls();
        }

        CastController controller = CastController.getInstance();
        // This branch runs again whenever playWhenReady changes while READY. startWatchTracking
        // replaces any running timer, so repeated entries still leave a single tracking timer.
        if (state == ExoPlayer.STATE_READY) {
            // While a cast device is connected, the local view switches to the casting label
            // instead of playing.
            if (controller.isConnected()) {
                showCastState(true, controller.getDeviceName());
            } else if (playWhenReady) {
                playerView.setVisibility(View.VISIBLE);
                // The watermark starts only outside ad playback, and the watch timer runs only for
                // streamed content.
                if (watermark != null && (adsListener == null || !adsListener.isLoading())) {
                    watermark.start();
                }

                if (playbackListener != null)
                    playbackListener.onCastResumed();
                if (!localFile)
                    startWatchTracking();
            } else {
                // Paused in READY: the watermark stops, the callback receives onCastPaused and
                // stream tracking stops.
                if (watermark != null) {
                    watermark.stop();
                }

                if (playbackListener != null)
                    playbackListener.onCastPaused();
                if (!localFile)
                    cancelWatchTimer();
            }
        }
    }

    /**
     * Connected shows the casting label with the device name, hides the video and main buttons,
     * shows the mini controller, pauses and stops tracking. Disconnected restores those views and
     * re-prepares the ads-wrapped source without resetting position. Any exception is printed and
     * swallowed.
     */
    @Override
    public void showCastState(boolean connected, String name) {
        try {
            if (connected) {
                mainButtonsLayout.setVisibility(View.GONE);
                playerView.setVisibility(View.GONE);

                castingText.setVisibility(View.VISIBLE);
                // The label is the localized prefix, a colon and the device name.
                String deviceLabel = getString(R.string.broadcasting_to);
                castingText.setText(String.format("%s: %s", deviceLabel, name));

                castMiniController.setVisibility(View.VISIBLE);

                hideControls();
                pause();
                cancelWatchTimer();
            } else {
                mainButtonsLayout.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.VISIBLE);

                player.prepare(wrapWithAds(mediaSource), false, false);

                castingText.setVisibility(View.GONE);
                castMiniController.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives a display mode and flags from outside. It stores the mode in playbackState, toggles
     * the fullscreen button, fullscreen flag and EPG overlay, passes the flags to the dialog
     * window and refits the watermark after the next layout.
     */
    @Override
    public void onPlayerStateChanged(int mode, int systemUiVisibility) {
        this.playbackState = mode;

        // mode 2 hides the fullscreen button and shows the EPG overlay
        if (fullscreenButton != null) {
            if (mode == 2) {
                fullscreenButton.setVisibility(View.GONE);
                fullscreen = true;

                if (epgWidget != null)
                    epgWidget.setVisibility(View.VISIBLE);
            } else {
                fullscreenButton.setVisibility(View.VISIBLE);
                fullscreen = false;

                if (epgWidget != null)
                    epgWidget.setVisibility(View.GONE);
            }
        }

        if (fullscreenDialog != null) {
            if (dialogDecorView != null)
                dialogDecorView.setSystemUiVisibility(systemUiVisibility);
        }

        if (watermark != null) {
            if (playerView != null) {
                playerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        watermark.fitTo(playerView);
                        playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    /**
     * A terminated Faye channel is reported to the callback through onConnected.
     */
    @Override
    public void onTerminated() {
        if (playbackListener != null)
            playbackListener.onConnected();
    }

    @Override
    public void onComment() {

    }

    @Override
    public void onView(int viewers) {

    }

    @Override
    public void onPublished() {

    }

    @Override
    public void onDescription() {

    }

    @Override
    public void onMessage(ChannelMessage message) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters params) {
        Log.d(TAG, "onPlaybackParametersChanged");
    }

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d("", "onMediaPeriodCreated");
    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d("", "onMediaPeriodReleased");
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d("", "onLoadStarted");
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d("", "onLoadCompleted");
    }

    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d("", "onLoadCanceled");
    }

    /**
     * Load errors are reported like player errors, with the cause's message as fallback, but the
     * video stays visible and no retry is made.
     */
    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        Log.d("", "onLoadError");

        Log.d("", "onLoadError: " + error.getMessage());
        if (playbackListener != null) {
            String message = error.getMessage();
            if (message == null) {
                if (error.getCause() != null)
                    message = error.getCause().getMessage();
            }
            playbackListener.onDeviceSelected(message);
        }
    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
        Log.d("", "onReadingStarted");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d("", "onDownstreamFormatChanged");
    }

    /**
     * The TransferListener callbacks come from dataSourceFactory, which registers this fragment,
     * and are ignored.
     */
    @Override
    public void onTransferInitializing(DataSource dataSource, DataSpec dataSpec, boolean b) {

    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {

    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {

    }

    @Override
    public void setLoading(boolean loading) {
        // The loading bar is checked for null because this can be called after onDestroy has cleared the
        // views.
        if (loadingBar != null) {
            loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        hideControls();
    }

    /**
     * Forwarded to the callback as onVolumeRequested, the same call made when playback ends.
     */
    @Override
    public void reset() {
        if (playbackListener != null)
            playbackListener.onVolumeRequested();
    }

    @Override
    public void onProgressChanged(int progress) {

    }

    /**
     * Stops the player first, then notifies the callback with onCastStopped.
     */
    @Override
    public void close() {
        stop();
        if (playbackListener != null)
            playbackListener.onCastStopped();
    }
}
