/*
 * Plays one media item of a sub-channel and shows its details, navigation, donation and comments
 * below the player. onCreate reads the sub-channel, instance, user and optional selected item from
 * the intent extras, sets up the views and calls loadMediaDetails. loadMediaDetails sends one
 * HttpRequester request with this activity as the callback, and onResponse branches on the reply
 * type. showMediaContent rebuilds the info area and playCurrentMedia picks a player: HLS, web
 * view, event status, lock view or PIN dialog. Selection, navigation, refresh, PIN and cast
 * callbacks all come back here and change the shared currentMediaInfo, mediaFragment and
 * parentalCheckRequired state. Orientation changes switch between a fullscreen landscape player
 * and the portrait layout.
 */
package com.telraren.eitvplay.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.request.transition.Transition;
import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.PageMedia;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.download.DownloadActionListener;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.image.BaseTarget;
import com.telraren.eitvplay.image.CacheClearTask;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.player.analytics.AnalyticsTrackerManager;
import com.telraren.eitvplay.player.analytics.StatisticsManager;
import com.telraren.eitvplay.player.lists.MediaListFragment;
import com.telraren.eitvplay.player.cast.CastController;
import com.telraren.eitvplay.player.comment.CommentsFragment;
import com.telraren.eitvplay.player.epg.ProgramSelectListener;
import com.telraren.eitvplay.player.media.MediaDonationFragment;
import com.telraren.eitvplay.player.media.MediaInfoFragment;
import com.telraren.eitvplay.player.navigation.MediaNavigationFragment;
import com.telraren.eitvplay.player.navigation.SubChannelNavigationListener;
import com.telraren.eitvplay.player.ui.ParentalPinDialog;
import com.telraren.eitvplay.player.ui.PinDialogCallback;
import com.telraren.eitvplay.player.ui.TooMuchUsersFragment;
import com.telraren.eitvplay.player.control.PlayerCallback;
import com.telraren.eitvplay.player.control.PlayerControl;
import com.telraren.eitvplay.player.ui.event.EventStartListener;
import com.telraren.eitvplay.player.ui.event.NotStartedEventFragment;
import com.telraren.eitvplay.player.hls.HlsPlayerFragment;
import com.telraren.eitvplay.player.webview.WebViewFragment;
import com.telraren.eitvplay.faye.FayeManager;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.callbacks.SelectionListener;
import com.telraren.eitvplay.userinterface.html.UrlListener;
import com.telraren.eitvplay.userinterface.widgets.FixedAspectRatioFrameLayout;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Acts as the Retrofit callback for its own media, playlist, quiz and program requests, and as the
 * listener for most fragments and dialogs it creates. Nearly every user action therefore ends in a
 * method of this class.
 */
public class SubChannelPlayerActivity extends BaseActivity implements Callback, PlayerCallback,
        SwipeRefreshLayout.OnRefreshListener, SelectionListener, EventStartListener, ProgramSelectListener, CastStateListener,
        UrlListener, DownloadActionListener, SubChannelNavigationListener, PinDialogCallback {

    private View decorView;
    private MediaRouteButton mediaRouteButton;
    private ScrollView infoScrollView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The player currently on screen. setMediaFragment sets it, removePlayerFragment clears it,
     * and it is stopped before each switch to another item or sub-channel.
     */
    private PlayerControl mediaFragment;
    /**
     * Last full media reply from onResponse. isParentalLocked reads its permission flag, and
     * playCurrentMedia sets it to null after showing the PIN dialog.
     */
    private GeneralMedia currentMedia;
    /**
     * The item being shown. Requests, the player choice and the cast session all read its type,
     * collection and id. Selection, navigation and each reply replace it.
     */
    private GeneralMediaInfo currentMediaInfo;
    private SubChannel subChannel;
    private Toolbar toolbar;
    private FixedAspectRatioFrameLayout defaultContainer;
    private Instance instance;
    private ProgressBar progressBar;
    private AppCompatImageView tvodLockView;
    private ImageButton backButton;
    private LinearLayout additionalControls;
    private AppCompatImageButton infoButton;
    private AppCompatImageButton chatButton;
    private AppCompatTextView errorText;
    private User user;
    private CastController castManager;
    /**
     * Last orientation from onConfigurationChanged. It starts at 0, which is not
     * ORIENTATION_LANDSCAPE, so updateSystemUi uses the portrait branch until a configuration
     * change arrives.
     */
    private int orientation;
    private LinearLayout mainContainer;
    /**
     * System UI flags read from the decor view in onCreate before any fullscreen change. Portrait
     * mode restores exactly these.
     */
    private int defaultUiFlags;
    /**
     * Statistics manager for the current player. It is reset and given the new player and item on
     * every player switch, and reset again on exit and destroy.
     */
    private StatisticsManager playerController;
    private MediaNavigationFragment nextMediasFragment;
    private Map<String, MediaListFragment> mediaCache;
    /**
     * When true, playCurrentMedia shows the PIN dialog for a parentally locked item instead of
     * playing it. loadMediaDetails sets it back to true on every load, except for archive and quiz
     * items. onPinAccepted turns it off.
     */
    private boolean parentalCheckRequired = true;

    /**
     * Chooses between the fullscreen landscape player and the portrait layout from the stored
     * orientation. It runs on each configuration change and each window focus change, so the
     * chosen mode is applied again whenever focus returns.
     */
    private void updateSystemUi() {
        // Landscape: hide the surrounding chrome and show the player fullscreen
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // From KitKat on, IMMERSIVE_STICKY is added so bars swiped into view hide again by
            // themselves. Older versions get the same set without it.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

            // The player is told about the mode change with the same flags that are then applied
            // to the decor view.
            if (mediaFragment != null)
                mediaFragment.onPlayerStateChanged(Configuration.ORIENTATION_LANDSCAPE, flags);

            // The toolbar, info scroll view and refresh layout are hidden so the player container
            // is the only visible content.
            decorView.setSystemUiVisibility(flags);
            toolbar.setVisibility(View.GONE);
            infoScrollView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);

            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) defaultContainer.getLayoutParams();
            // The rule centres the player inside the screen.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            defaultContainer.setLayoutParams(params);
        } else {
            if (mediaFragment != null)
                mediaFragment.onPlayerStateChanged(Configuration.ORIENTATION_PORTRAIT, defaultUiFlags);

            // Portrait restores the flags captured in onCreate rather than clearing all flags, so
            // the window returns to how it started.
            decorView.setSystemUiVisibility(defaultUiFlags);
            toolbar.setVisibility(View.VISIBLE);
            infoScrollView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the info views become visible again and are
            // laid out.
            infoScrollView.post(new Runnable() {
                public void run() {
                    infoScrollView.smoothScrollTo(0, 0);
                }
            });

            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) defaultContainer.getLayoutParams();
            // Passing 0 as the anchor removes the centring rule added in landscape, returning the
            // player to its normal place at the top.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            defaultContainer.setLayoutParams(params);
        }
    }

    /**
     * Adds rather than replaces, tagging the fragment with its class name, so the info and
     * donation fragments can stack in one container. An exception from the transaction, such as a
     * commit after state is saved, is printed and ignored.
     */
    private void addFragmentToContainer(int containerId, Fragment fragment) {
        try {
            final String fragmentTag = fragment.getClass().getName();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(containerId, fragment, fragmentTag);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isParentalLocked() {
        // An item counts as locked only while a full media reply is held and its
        // user_parental_permission is false. With no reply it is never locked, which also covers
        // PageMedia and quiz loads.
        return currentMedia != null && !currentMedia.user_parental_permission;
    }

    /**
     * Shows the cast button only when the instance enables casting. It wires the button to the
     * shared CastContext and registers this activity for cast state changes, which
     * onCastStateChanged uses to toggle the button. Any exception from the cast framework is
     * printed, and the screen continues without casting.
     */
    private void setupChromecast() {
        try {
            mediaRouteButton = findViewById(R.id.media_route_button);
            if (instance.instanceInfo.chromecast_enabled) {
                final CastContext context = CastContext.getSharedInstance(getApplicationContext());
                if (mediaRouteButton != null && context != null) {
                    CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
                    context.addCastStateListener(this);
                    // Compares against the same state value that onCastStateChanged uses to hide
                    // the button, so the first visibility matches later updates.
                    if (context.getCastState() != 1) {
                        mediaRouteButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                mediaRouteButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the cast controller at the current item and the new player, so a running cast session
     * follows the player on screen. It is skipped while no item is loaded.
     */
    private void attachCastSession(PlayerControl playerView) {
        if (currentMediaInfo != null && castManager != null) {
            castManager.setMediaInfo(currentMediaInfo);
            castManager.setPlayerView(playerView);
        }
    }

    /**
     * Adds the comments fragment only when the item permits comments. A null user on an item with
     * zero comments gets no fragment, while a signed-in user always gets it when comments are
     * permitted.
     */
    private void showComments(GeneralMedia selectedMedia) {
        final GeneralMediaInfo info = selectedMedia.info;
        if (info == null) return;

        if (info.comment_perm) {
            if (user == null && info.comments == 0) {
                return;
            }
            final CommentsFragment commentsFragment = new CommentsFragment();
            commentsFragment.onInstanceUpdated(instance);
            commentsFragment.setUser(user);
            commentsFragment.setMedia(selectedMedia);
            addFragmentToContainer(R.id.eitv_player_media_comments_container, commentsFragment);
        }
    }

    private void showDonationInfo(GeneralMediaInfo info) {
        if (info == null) return;
        // Both the item and the instance must enable donations. showMediaContent calls this after
        // showMediaInfo, so the donation fragment lands in the same container below the info
        // fragment.
        if (info.donation_enabled && instance.instanceInfo.donation_enabled) {
            final MediaDonationFragment donationFragment = new MediaDonationFragment();
            donationFragment.onInstanceUpdated(instance);
            donationFragment.setMediaInfo(info);
            addFragmentToContainer(R.id.eitv_player_media_info_container, donationFragment);
        }
    }

    /**
     * Builds an HLS player for a stream URL and swaps it into the player container. The background
     * is cleared first so the thumbnail set by loadBackground no longer shows behind the player.
     * Any exception is printed and leaves the previous content in place.
     */
    private void playStream(String streamUrl, String artworkUrl, List<String> formats) {
        try {
            defaultContainer.setBackground(null);
            final HlsPlayerFragment playerFragment = new HlsPlayerFragment();
            playerFragment.setStreamUrl(streamUrl);
            playerFragment.setArtworkPath(artworkUrl);
            playerFragment.onInstanceUpdated(instance);
            playerFragment.setUser(user);
            playerFragment.setFormats(formats);
            // eventId stays null when no item is loaded. Otherwise it is the item id for events
            // and an empty string for every other type.
            String eventId = null;
            if (currentMediaInfo != null) {
                eventId = currentMediaInfo.type.equals("event") ? currentMediaInfo.id : "";
                playerFragment.setVideoId(currentMediaInfo.id);
                playerFragment.setContentType(currentMediaInfo.collection);
                // Only audio items pass true to setKeepPlaying.
                playerFragment.setKeepPlaying(currentMediaInfo.type.equals("audio"));
                playerFragment.setSpherical(currentMediaInfo.vr360);
            }
            playerFragment.bindPlayback(this, eventId, user);
            // Statistics and casting are moved to the new player before the fragment is committed,
            // so both track it from its first state change.
            setMediaFragment(playerFragment);
            attachCastSession(playerFragment);
            playerController.onPlayerStateChanged(4);
            commitFragment(defaultContainer.getId(), playerFragment, playerFragment.getClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tints the header, back button, body, lock view and progress bar from the instance's colour
     * strings. It returns early without an instance or when theming is off. Color.parseColor
     * accepts forms such as #RRGGBB and throws on a string it cannot parse.
     */
    private void applyHeaderColors() {
        if (instance == null) return;
        if (!ThemeUtils.isThemeEnabled()) return;

        final int toolbarColor = Color.parseColor(instance.instanceInfo.color_header_bg);
        final int toolbarTextColor = Color.parseColor(instance.instanceInfo.color_header_font);
        final int bodyColor = Color.parseColor(instance.instanceInfo.color_body_bg);
        final int primaryBgColor = Color.parseColor(instance.instanceInfo.color_primary_bg);
        final int primaryFontColor = Color.parseColor(instance.instanceInfo.color_primary_font);

        toolbar.setBackgroundColor(toolbarColor);
        backButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_ATOP);
        refreshLayout.setBackgroundColor(bodyColor);
        tvodLockView.setBackgroundColor(primaryBgColor);
        tvodLockView.setColorFilter(primaryFontColor, PorterDuff.Mode.SRC_ATOP);
        // MULTIPLY tints the indeterminate spinner with the primary background colour.
        progressBar.getIndeterminateDrawable().setColorFilter(primaryBgColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Used when the item is paid-locked for this user: the player is removed, the lock view shown
     * and the thumbnail set as the container background. Tapping the lock opens the subscribe
     * screen, as wired in onCreate.
     */
    private void loadLockedThumbnail() {
        // removePlayerFragment hides the lock view, so it must run before the lock is made
        // visible.
        removePlayerFragment();
        tvodLockView.setVisibility(View.VISIBLE);
        final BaseTarget background = new BaseTarget() {

            @Override
            public void onResourceReady(Object bitmap, Transition anim) {
                super.onResourceReady(bitmap, anim);
                if (bitmap instanceof Bitmap) {
                    // The null check covers an image that finishes loading after onDestroy has
                    // cleared the field.
                    if (defaultContainer != null)
                        defaultContainer.setBackground(new BitmapDrawable(getResources(), (Bitmap) bitmap));
                }
            }

        };
        ImageLoader.loadIntoTarget(getApplicationContext(), currentMediaInfo.thumb_url, background);
    }

    /**
     * Starts loading the item in currentMediaInfo. It clears every fragment, shows the thumbnail
     * and spinner, then sends one request with this activity as the callback. Playlists, quizzes
     * and all other types use different requests, and the reply's body type then decides what
     * onResponse does.
     */
    private void loadMediaDetails() {
        errorText.setVisibility(View.GONE);
        clearFragments();
        loadBackground(currentMediaInfo.thumb_url);
        progressBar.setVisibility(View.VISIBLE);
        // Reset on every load, so a PIN accepted for one item does not carry over to the next.
        // Archive items, and quizzes below, never ask for the PIN.
        parentalCheckRequired = true;
        if (currentMediaInfo.type.equals("archive")) {
            parentalCheckRequired = false;
        }
        if (currentMediaInfo != null) {
            if (currentMediaInfo.type.equals("playlist")) {
                HttpRequester.requestPlaylist(this, currentMediaInfo.id, 1, 1);
            } else if (currentMediaInfo.type.equals("quiz")) {
                parentalCheckRequired = false;
                HttpRequester.requestQuiz(this, currentMediaInfo.id);
            } else {
                // Other types fetch the full media, passing the instance's tvod and donation
                // switches with the request.
                final boolean tvod = instance.instanceInfo.tvod_enabled;
                final boolean donations = instance.instanceInfo.donation_enabled;
                HttpRequester.requestMedia(this, currentMediaInfo.collection, currentMediaInfo.id, 1, tvod, donations);
            }
        }
    }

    /**
     * This activity is the fragment's HTML link listener, so links chosen inside the info text end
     * in onUrlSelected.
     */
    private void showMediaInfo(GeneralMedia selectedMedia) {
        final MediaInfoFragment infoFragment = new MediaInfoFragment();
        infoFragment.onInstanceUpdated(instance);
        infoFragment.setUser(user);
        infoFragment.setMedia(selectedMedia);
        infoFragment.setHtmlListener(this);
        infoFragment.setLikeCallback(this);
        addFragmentToContainer(R.id.eitv_player_media_info_container, infoFragment);
    }

    /**
     * Placed in the player container instead of a player for events that are not live. eventEnded
     * is true only for terminated events, and eventStart is set only when a scheduled start is
     * still in the future. The listener is this activity, so onEventStarted reloads when the
     * fragment reports a start.
     */
    private void showLiveStatus(boolean eventEnded, Date eventStart) {
        final NotStartedEventFragment notStartedFragment = new NotStartedEventFragment();
        notStartedFragment.setEventId(currentMediaInfo.id);
        notStartedFragment.setEnded(eventEnded);
        notStartedFragment.setStartTime(eventStart);
        notStartedFragment.setListener(this);
        notStartedFragment.setUser(user);

        addFragmentToContainer(defaultContainer.getId(), notStartedFragment);
    }

    /**
     * Records the new player and restarts statistics for it with the current item. Both the HLS
     * and web view paths call this before committing their fragment.
     */
    private void setMediaFragment(PlayerControl playerControl) {
        mediaFragment = playerControl;
        playerController.reset();
        playerController.setPlayer(mediaFragment);
        playerController.setMedia(currentMediaInfo);
    }

    /**
     * Web view player for page, archive, non-m3u8 embed and quiz items. For archive and page items
     * it also reveals the extra controls, whose fullscreen button opens the same default web view
     * URL through openWebView. Other types leave the controls as they are.
     */
    private void showWebViewPlayer(String url) {
        final WebViewFragment webViewPlayer = new WebViewFragment();
        webViewPlayer.setUrl(url);
        webViewPlayer.onInstanceUpdated(instance);
        webViewPlayer.setPageConfig(this);
        webViewPlayer.setPlayerCallback(this);
        switch (currentMediaInfo.type) {
            case "archive":
            case "page":
                additionalControls.setVisibility(View.VISIBLE);
                final AppCompatImageButton fullscreenButton = findViewById(R.id.fullscreen_button);
                fullscreenButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final String url = HttpRequester.getDefaultWebViewPlayUrl(
                                currentMediaInfo.collection, currentMediaInfo.id);
                        openWebView(url, instance);
                    }

                });
                break;
        }
        setMediaFragment(webViewPlayer);
        attachCastSession(webViewPlayer);
        commitFragment(defaultContainer.getId(), webViewPlayer, webViewPlayer.getFragmentTag());
    }

    /**
     * Single exit path: statistics reset, pending requests cancelled, soft keyboard hidden, then
     * finish. Cancelled Retrofit calls reach onFailure, which skips a second exit because
     * call.isCanceled() is true. Callers such as onCookiesCleanup and onUrlSelected set a result
     * before calling this.
     */
    private void exitActivity() {
        if (playerController != null)
            playerController.reset();
        HttpRequester.cancelAllRequests();
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        finish();
    }

    /**
     * Decides what goes in the player container for currentMediaInfo. The parental PIN is checked
     * first, then the paid lock, then the item type. Unknown types close the activity.
     */
    private void playCurrentMedia() {
        if (currentMediaInfo == null) return;

        // A locked item with the check still required shows the PIN dialog and drops currentMedia.
        // onPinAccepted reloads with the check off, and onPinCancelled leaves the screen.
        if (isParentalLocked() && parentalCheckRequired) {
            if(currentMediaInfo != null){
                showInfoDialog(currentMediaInfo.name);
            }
            currentMedia = null;
            return;
        }

        // A paid item the user has not bought shows the lock view instead of a player, whatever
        // its type.
        if (currentMediaInfo.tvod_enabled && !currentMediaInfo.tvod_user) {
            loadLockedThumbnail();
        } else {
            switch (currentMediaInfo.type) {
                case "video":
                case "audio":
                    final String streamUrl = HttpRequester.getDefaultHlsPlayUrl(
                            currentMediaInfo.collection, currentMediaInfo.id);
                    playStream(streamUrl, currentMediaInfo.thumb_url, currentMediaInfo.formats);
                    break;

                case "embed":
                    // An embed whose media_type is m3u8 plays its own url in the HLS player.
                    // Putting the literal first sends a null media_type to the web view path
                    // instead of throwing.
                    if ("m3u8".equals(currentMediaInfo.media_type)) {
                        playStream(currentMediaInfo.url, currentMediaInfo.thumb_url, currentMediaInfo.formats);
                    } else {
                        final String url = HttpRequester.getDefaultWebViewPlayUrl(
                                currentMediaInfo.collection, currentMediaInfo.id);
                        showWebViewPlayer(url);
                    }
                    break;

                case "page":
                case "archive":
                    final String webUrl = HttpRequester.getDefaultWebViewPlayUrl(
                            currentMediaInfo.collection, currentMediaInfo.id);
                    showWebViewPlayer(webUrl);
                    break;

                // terminated gives the ended status. published and streaming gives the HLS player.
                // published but not streaming, or unpublished and permanent, gives the not-started
                // status without a time. Any other event parses its start string.
                case "event":
                    try {
                        if (currentMediaInfo.terminated) {
                            showLiveStatus(true, null);
                        } else if (currentMediaInfo.published) {
                            if (currentMediaInfo.streaming) {
                                final String hlsUrl = HttpRequester.getDefaultHlsPlayUrl(
                                        currentMediaInfo.collection, currentMediaInfo.id);
                                playStream(hlsUrl, currentMediaInfo.thumb_url, currentMediaInfo.formats);
                            } else {
                                showLiveStatus(false, null);
                            }
                        } else {
                            if (currentMediaInfo.permanent) {
                                showLiveStatus(false, null);
                            } else {
                                // The pattern quotes the trailing Z as a literal, so the
                                // formatter is set to UTC to read the time as UTC.
                                final SimpleDateFormat dateFormatter =
                                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                final Date eventStart = dateFormatter.parse(currentMediaInfo.start);
                                // A start one hour after now passes that Date, so the status can
                                // show when the event begins. A start already in the past passes
                                // null.
                                if (eventStart.getTime() > System.currentTimeMillis()) {
                                    showLiveStatus(false, eventStart);
                                } else {
                                    showLiveStatus(false, null);
                                }
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        exitActivity();
                    }
                    break;
                default:
                    exitActivity();
                    break;
            }
        }


    }

    /**
     * Removes the info, donation and comment fragments but keeps any player and navigation
     * fragment, so a refresh does not interrupt playback. It returns without committing when there
     * are no fragments. commitAllowingStateLoss lets it run even after state has been saved.
     */
    private void removeNonPlayerFragments() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final List<Fragment> childFragments = fragmentManager.getFragments();
        if (childFragments == null || childFragments.size() <= 0) return;
        for (Fragment frag : fragmentManager.getFragments()) {
            if (!(frag instanceof PlayerControl) && !(frag instanceof MediaNavigationFragment))
                transaction.remove(frag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes only the first PlayerControl fragment found and clears mediaFragment. The lock view
     * is hidden whether or not a player existed.
     */
    private void removePlayerFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final List<Fragment> childFragments = fragmentManager.getFragments();
        if (childFragments != null && childFragments.size() > 0) {
            for (Fragment frag : childFragments) {
                if (frag instanceof PlayerControl) {
                    transaction.remove(frag);
                    mediaFragment = null;
                    break;
                }
            }
            transaction.commitAllowingStateLoss();
        }
        tvodLockView.setVisibility(View.GONE);
    }

    /**
     * Replaces rather than adds, so whatever sat in the container is swapped out: a player, a
     * status fragment or the previous navigation fragment. Any exception is printed and ignored.
     */
    private void commitFragment(int containerId, Fragment fragment, String tag) {
        try {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment, tag);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the area below the player for a media reply. Non-player fragments go, pending
     * requests are cancelled, and a fresh navigation fragment replaces the old one. Info, donation
     * and comments are then added in that order. Donation reads currentMediaInfo, not media.info,
     * so the caller must have set it. The scroll to the top runs 300 ms later.
     */
    private void showMediaContent(GeneralMedia media) {
        removeNonPlayerFragments();
        HttpRequester.cancelAllRequests();
        nextMediasFragment = new MediaNavigationFragment();
        nextMediasFragment.setMedia(media);
        nextMediasFragment.onInstanceUpdated(instance);
        nextMediasFragment.setSubChannel(subChannel);
        nextMediasFragment.setListener(this);
        commitFragment(R.id.eitv_player_next_medias_container, nextMediasFragment,
                nextMediasFragment.getClass().getName());
        showMediaInfo(media);
        showDonationInfo(currentMediaInfo);
        showComments(media);
        infoScrollView.postDelayed(new Runnable() {
            public void run() {
                infoScrollView.smoothScrollTo(0, 0);
            }
        }, 300);
    }

    /**
     * Opens the parental PIN dialog styled for the instance. This activity receives the outcome
     * through onPinAccepted or onPinCancelled.
     */
    private void showInfoDialog(String mediaName) {
        ParentalPinDialog dialog = new ParentalPinDialog(this, instance, mediaName, this);
        dialog.applyStyle(instance);
        dialog.show();
    }

    private void setRefreshing(boolean loading) {
        refreshLayout.setRefreshing(loading);
    }

    /**
     * Shows the item's thumbnail as the player container background while loading. playStream
     * clears it once a stream starts.
     */
    private void loadBackground(String url) {
        final BaseTarget bitmap = new BaseTarget() {

            @Override
            public void onResourceReady(Object bitmap, Transition anim) {
                super.onResourceReady(bitmap, anim);
                if (bitmap instanceof Bitmap) {
                    defaultContainer.setBackground(new BitmapDrawable(getResources(), (Bitmap) bitmap));
                }
            }

        };
        ImageLoader.loadIntoTarget(this, url, bitmap);
    }

    /**
     * Pull-to-refresh reload with its own callback. A refreshed reply only rebuilds the info area
     * through showMediaContent and never reaches onResponse, so playback is not restarted.
     * currentMedia and currentMediaInfo keep their old values, and a failure or non-media reply
     * just stops the spinner.
     */
    private void fetchMediaAgain() {
        final boolean tvod = instance.instanceInfo.tvod_enabled;
        final boolean donations = instance.instanceInfo.donation_enabled;
        final Callback callback = new Callback() {

            public void onFailure(Call call, Throwable t) {
                setRefreshing(false);
            }

            public void onResponse(Call call, Response rsp) {
                if (rsp.isSuccessful() && rsp.body() instanceof GeneralMedia) {
                    final GeneralMedia media = (GeneralMedia) rsp.body();
                    showMediaContent(media);
                }
                setRefreshing(false);
            }

        };
        HttpRequester.requestMedia(callback, currentMediaInfo.collection, currentMediaInfo.id, 1, tvod, donations);
    }

    /**
     * Full reload of the current item with spinners on and every fragment removed.
     */
    @Override
    public void onConnected() {
        progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        clearFragments();
        loadMediaDetails();
    }

    /**
     * Stops the current player and pending requests before switching to the given item. A null
     * item leaves the stopped player and the old item in place.
     */
    @Override
    public void onMediaInfoLoaded(GeneralMediaInfo mediaInfo) {
        if (mediaFragment != null)
            mediaFragment.stop();
        HttpRequester.cancelAllRequests();
        if (mediaInfo != null) {
            currentMediaInfo = mediaInfo;
            loadMediaDetails();
        }
    }

    /**
     * Called by the not-started status fragment. It reloads so the event goes through
     * playCurrentMedia again and can reach the HLS branch.
     */
    @Override
    public void onEventStarted() {
        progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        clearFragments();
        loadMediaDetails();
    }

    /**
     * Disconnects every Faye connection and removes every fragment, player included, so each new
     * load starts from an empty screen. The lock view check covers a call from onDestroy after the
     * field is cleared.
     */
    @Override
    public void clearFragments() {
        FayeManager.getInstance().disconnectAll();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final List<Fragment> childFragments = fragmentManager.getFragments();
        for (Fragment frag : childFragments) {
            transaction.remove(frag);
        }
        transaction.commitAllowingStateLoss();
        if (tvodLockView != null) {
            tvodLockView.setVisibility(View.GONE);
        }
    }

    /**
     * Going back lands on the last item of the previous sub-channel, while onNextSubChannel starts
     * at the first, so stepping backwards continues in reverse order.
     */
    @Override
    public void onPreviousSubChannel(SubChannel prevSubChannel) {
        if (mediaFragment != null)
            mediaFragment.stop();
        HttpRequester.cancelAllRequests();
        subChannel = prevSubChannel;
        currentMediaInfo = prevSubChannel.medias.getLast();
        loadMediaDetails();
    }

    @Override
    public void onVolumeRequested() {
        // Reports a state change to statistics, then asks the navigation fragment to move on to
        // the next item.
        if (playerController != null)
            playerController.onPlayerStateChanged(3);
        if (nextMediasFragment != null)
            nextMediasFragment.goNext();
    }

    @Override
    public void onCastError() {
        playerController.onPlayerStateChanged(1);
        playerController.onPlayerStateChanged(2);
    }

    /**
     * Swipe-to-refresh keeps the player running. Only the non-player fragments are removed, and
     * fetchMediaAgain rebuilds them.
     */
    @Override
    public void onRefresh() {
        setRefreshing(true);
        removeNonPlayerFragments();
        HttpRequester.cancelAllRequests();
        if (currentMediaInfo != null) {
            fetchMediaAgain();
        }
    }

    /**
     * Choosing the item already shown does nothing. Any other item is loaded, and during a cast
     * session it is also sent to the receiver straight away rather than after the reply.
     */
    @Override
    public void onSelected(Object object) {
        if (object instanceof GeneralMediaInfo) {
            final GeneralMediaInfo info = (GeneralMediaInfo) object;
            if (currentMediaInfo != null) {
                if (info.id.equals(currentMediaInfo.id))
                    return;
            }
            HttpRequester.cancelAllRequests();
            currentMediaInfo = info;
            loadMediaDetails();
            if (castManager.isSessionStarted()) {
                castManager.setMediaInfo(currentMediaInfo);
                castManager.startPlayback();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Every result cancels pending requests, even one matching neither pair below.
        HttpRequester.cancelAllRequests();
        // Request 2000 with result 2100 clears the screen and refetches the media with this
        // activity as the callback, so onResponse plays it again.
        if (requestCode == 2000 && resultCode == 2100) {
            clearFragments();
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);
            final boolean tvod = instance.instanceInfo.tvod_enabled;
            final boolean donations = instance.instanceInfo.donation_enabled;
            HttpRequester.requestMedia(this, currentMediaInfo.collection,
                    currentMediaInfo.id, 1, tvod, donations);
        }
        // Request 6000 with result 3100 forwards the returned url to onUrlSelected, which closes
        // this screen with that same result code.
        if (requestCode == 6000 && resultCode == 3100) {
            onUrlSelected(result.getStringExtra("url"));
        }
    }

    @Override
    public void setLoading(boolean loading) {

    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * Stores the new orientation and switches the layout at once.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        orientation = config.orientation;
        updateSystemUi();
    }

    /**
     * Closes with result 3200 so the calling screen can respond to the cookie cleanup.
     */
    @Override
    public void onCookiesCleanup() {
        setResult(3200);
        exitActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window shows over the lock screen and keeps the screen on during playback.
        // FLAG_SECURE blocks screenshots and display on non-secure screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            @SuppressWarnings("deprecation")
            final Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GeneralMediaInfo selectedMedia = null;
        // Without extras there is nothing to show, so the activity closes and the return stops the
        // rest of onCreate from running.
        if (getIntent().getExtras() != null) {
            subChannel = (SubChannel) getIntent().getSerializableExtra("sub_channel");
            instance = (Instance) getIntent().getSerializableExtra("instance_info");
            user = (User) getIntent().getSerializableExtra("user_info");
            selectedMedia = (GeneralMediaInfo) getIntent().getSerializableExtra("selected_media");
        } else {
            exitActivity();
            return;
        }
        castManager = CastController.getInstance();
        setContentView(R.layout.eitv_player_activity_layout);
        mainContainer = findViewById(R.id.eitv_player_media_main_container);
        defaultContainer = findViewById(R.id.eitv_player_media_default_container);
        tvodLockView = findViewById(R.id.eitv_player_tvod_lock);
        infoScrollView = findViewById(R.id.eitv_player_media_info_scrollview);
        errorText = findViewById(R.id.eitv_player_media_error_txt);
        refreshLayout = findViewById(R.id.eitv_player_media_info_swipe_layout);
        progressBar = findViewById(R.id.eitv_player_media_progress);
        additionalControls = findViewById(R.id.additional_controls_layout);
        infoButton = findViewById(R.id.eitv_player_info_btn);
        chatButton = findViewById(R.id.eitv_player_chat_btn);
        infoButton.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
        additionalControls.setVisibility(View.GONE);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        backButton = findViewById(R.id.back_bt);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SubChannelPlayerActivity.this.onBackPressed();
            }
        });

        applyHeaderColors();

        mediaCache = new HashMap<>();

        // With no explicit selection, the first item of the sub-channel plays.
        if (selectedMedia == null) {
            currentMediaInfo = subChannel.medias.getFirst();
        } else {
            currentMediaInfo = selectedMedia;
        }
        if (currentMediaInfo != null) {
            // Only video items and embeds with media_type m3u8 get the cast button. The null check
            // avoids calling equals on a missing media_type.
            boolean isHlsEmbed = currentMediaInfo.type.equals("embed")
                    && currentMediaInfo.media_type != null
                    && currentMediaInfo.media_type.equals("m3u8");
            if (currentMediaInfo.type.equals("video") || isHlsEmbed)
                setupChromecast();
        }

        tvodLockView.setVisibility(View.GONE);
        // Tapping the lock view opens the subscribe screen for the current item. Coming back with
        // the matching result triggers a reload in onActivityResult.
        tvodLockView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (currentMediaInfo != null) {
                    openMediaSubscribe(currentMediaInfo, instance, user);
                }
            }
        });

        decorView = getWindow().getDecorView();
        // Captured before any fullscreen change so that portrait can restore it.
        defaultUiFlags = decorView.getSystemUiVisibility();
        playerController = new StatisticsManager();

        errorText.setVisibility(View.GONE);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(true);
        progressBar.setVisibility(View.VISIBLE);

        // A screen view with the item type and id is sent once per activity creation. A tracker is
        // fetched only when the instance has a non-empty tracking id.
        if (currentMediaInfo != null) {
            final AnalyticsTrackerManager trackerManager = AnalyticsTrackerManager.getInstance();
            trackerManager.initialize(getApplicationContext());
            if (instance != null) {
                if (instance.instanceInfo.ga_tracking_id != null
                        && !instance.instanceInfo.ga_tracking_id.isEmpty()) {
                    trackerManager.getTracker(instance.instanceInfo.ga_tracking_id);
                }
            }
            trackerManager.sendScreenView(currentMediaInfo.type, currentMediaInfo.id);
        }
        // Sends the first request. Playing and building the info area happen later in onResponse.
        loadMediaDetails();
    }

    /**
     * Releases references: drawables unbound, cast controller detached, statistics reset, view
     * fields set to null, fragments cleared, then the cast state listener removed. Exceptions from
     * the cast framework are printed and ignored before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        if (mainContainer != null)
            unbindDrawables(mainContainer);
        if (castManager != null) {
            castManager.setPlayerView(null);
            castManager = null;
        }
        if (playerController != null) {
            playerController.reset();
            playerController = null;
        }
        progressBar = null;
        mediaFragment = null;
        toolbar = null;
        decorView = null;
        instance = null;
        user = null;
        currentMediaInfo = null;
        backButton = null;
        mediaRouteButton = null;
        infoScrollView = null;
        refreshLayout = null;
        errorText = null;
        tvodLockView = null;
        defaultContainer = null;
        if (mediaCache != null)
            mediaCache.clear();
        mediaCache = null;
        clearFragments();
        try {
            final CastContext context = CastContext.getSharedInstance(getApplicationContext());
            if (context != null) {
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
                context.removeCastStateListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Failure handler for requests made with this activity as the callback. Calls cancelled by
     * cancelAllRequests, which runs on every switch, are ignored. Any other failure closes the
     * screen.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();
        if (!call.isCanceled())
            exitActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        final View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }
    }

    /**
     * Branches on the reply body type. GeneralMedia is stored, the info area rebuilt and the item
     * played. A quiz is wrapped in a GeneralMedia for the info area, shown in a web view, and the
     * quiz screen opened. A page becomes the item and is played. An unsuccessful HTTP status
     * closes the screen.
     */
    @Override
    public void onResponse(Call call, Response rsp) {
        if (rsp.isSuccessful()) {
            if (rsp.body() instanceof GeneralMedia) {
                currentMedia = (GeneralMedia) rsp.body();
                currentMediaInfo = currentMedia.info;
                setRefreshing(false);
                // The info area is built before playCurrentMedia, so it appears even when the PIN
                // dialog or lock view stops playback.
                showMediaContent(currentMedia);
                playCurrentMedia();
            }
            if (rsp.body() instanceof QuizMedia) {
                final QuizMedia quizMedia = (QuizMedia) rsp.body();
                currentMediaInfo = quizMedia.quiz;
                final GeneralMedia media = new GeneralMedia();
                media.info = quizMedia.quiz;
                showMediaContent(media);
                final String url = HttpRequester.getDefaultWebViewPlayUrl(
                        currentMediaInfo.collection, currentMediaInfo.id);
                showWebViewPlayer(url);
                setRefreshing(false);
                openQuiz(instance, user, quizMedia.quiz.id, null, null, false);
            }
            if (rsp.body() instanceof PageMedia) {
                // PageMedia is itself a GeneralMediaInfo, so it replaces the item directly without
                // building the info area.
                currentMediaInfo = (PageMedia) rsp.body();
                playCurrentMedia();
                setRefreshing(false);
            }
        } else {
            exitActivity();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d("MAIN", "onTrimMemory: level: " + level);
        // Every trim level, whatever its value, clears the image cache.
        CacheClearTask.clearCache();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the fullscreen or portrait mode again on every focus change, such as after the
        // PIN dialog closes.
        updateSystemUi();
    }

    @Override
    public void onNextSubChannel(SubChannel nextSubChannel) {
        // Starts the next sub-channel at its first item after stopping the player and pending
        // requests.
        if (mediaFragment != null)
            mediaFragment.stop();
        HttpRequester.cancelAllRequests();
        subChannel = nextSubChannel;
        currentMediaInfo = nextSubChannel.medias.getFirst();
        loadMediaDetails();
    }

    @Override
    public void onCastStateChanged(int visibility) {
        // 1: no cast devices available
        if (visibility == 1) {
            mediaRouteButton.setVisibility(View.GONE);
        } else {
            mediaRouteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCastStopped() {
        // The button change is posted to the UI thread. The users-limit fragment then replaces the
        // player container content, tagged with its status message.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mediaRouteButton != null)
                    mediaRouteButton.setVisibility(View.GONE);
            }
        });

        final TooMuchUsersFragment usersFragment = new TooMuchUsersFragment();
        usersFragment.onInstanceUpdated(instance);
        usersFragment.setListener(this);
        commitFragment(defaultContainer.getId(), usersFragment, usersFragment.getStatusMessage());
    }

    @Override
    public void onCastPaused() {
        if (playerController != null)
            playerController.onPlayerStateChanged(1);
    }

    @Override
    public void onCastClosed() {
        // Treats a closed cast as a sign-out of the current user through handleUserChange.
        handleUserChange(user, false, "signout");
    }

    @Override
    public void onCastResumed() {
        if (playerController != null)
            playerController.onPlayerStateChanged(0);
        // Hides the spinner once the cast resumes.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSeekRequested(long time, int buffer) {

    }

    @Override
    public void onMuteChanged(boolean mute) {

    }

    @Override
    public void onPinAccepted() {
        Log.d("PARENTALCONTROLUNBLOCK", "onParentalControlUnblocked: YES");
        // loadMediaDetails sets the flag back to true, so the flag is cleared after that call. The
        // reload's reply then reaches playCurrentMedia with the check off.
        loadMediaDetails();
        parentalCheckRequired = false;
    }

    @Override
    public void onPinCancelled() {
        // Cancelling the PIN leaves the screen through the normal back path.
        onBackPressed();
    }

    @Override
    public void onMediaInfoUpdated(GeneralMediaInfo info) {
        // Same switch as onMediaInfoLoaded: stop the player and requests, then load the given item
        // if it is not null.
        if (mediaFragment != null)
            mediaFragment.stop();
        HttpRequester.cancelAllRequests();
        if (info != null) {
            currentMediaInfo = info;
            loadMediaDetails();
        }
    }

    @Override
    public void onProgramSelected(ProgramInfo program) {
        // Requests the chosen programme with this activity as the callback, so the reply goes
        // through onResponse like any media load.
        HttpRequester.cancelAllRequests();
        progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        HttpRequester.requestProgram(this, program.channel_id, program.id, 1);
    }

    @Override
    public void onItemClick(DownloadInfo downloadInfo) {
        // Opens the download screen for the chosen item with the current instance and user.
        openDownload(downloadInfo, instance, user);
    }

    @Override
    public void onItemLongClick(DownloadInfo downloadInfo) {

    }

    @Override
    public void onDeviceSelected(String deviceName) {
        // Shows the error text and hides the spinner. The device name is only logged.
        Log.d("SubChannelPlayer", "onPlaybackError: " + deviceName);
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onUrlSelected(String url) {
        // Returns the url to the caller with result 3100 and closes.
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("url", url);
        setResult(3100, resultIntent);
        exitActivity();
    }

    @Override
    public void showFragment(Fragment fragment) {

    }
}
