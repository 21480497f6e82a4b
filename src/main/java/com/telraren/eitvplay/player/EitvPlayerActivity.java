/*
 * Plays one piece of content (a media item, a playlist, a live channel or a channel programme) and
 * builds the info, EPG, related-list, chat and comment fragments around the player. onCreate reads
 * the starting state from intent extras. loadContent then picks a request according to which of
 * mediaInfo, channel and programInfo is set. The activity's own onResponse handles each reply by
 * its body type and often sends the next request, so one load can pass through several replies
 * before anything plays. Playback ends in playUrl, which uses a native HLS fragment, or
 * playWebView, which uses a web fragment; both bind the statistics manager and the cast controller
 * and then put the fragment into defaultContainer. The fields mediaInfo, channel, programInfo,
 * playlist and guideIndex are shared by most callbacks and are overwritten as replies arrive, so
 * the order in which they are assigned decides which branch loadContent takes next.
 */
package com.telraren.eitvplay.player;

import android.content.Context;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.request.transition.Transition;
import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.model.PageMedia;
import com.telraren.eitvcloudapi.model.Playlist;
import com.telraren.eitvcloudapi.model.Program;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.SignedLink;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.SubChannelInfo;
import com.telraren.eitvcloudapi.model.downloads.DownloadInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.callbacks.SelectionListener;
import com.telraren.eitvplay.download.DownloadActionListener;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.faye.FayeManager;
import com.telraren.eitvplay.image.BaseTarget;
import com.telraren.eitvplay.image.CacheClearTask;
import com.telraren.eitvplay.image.ImageLoader;
import com.telraren.eitvplay.player.analytics.AnalyticsTrackerManager;
import com.telraren.eitvplay.player.analytics.StatisticsManager;
import com.telraren.eitvplay.player.lists.ChannelListFragment;
import com.telraren.eitvplay.player.lists.MediaInfoListener;
import com.telraren.eitvplay.player.lists.MediaListFragment;
import com.telraren.eitvplay.player.lists.QuizListFragment;
import com.telraren.eitvplay.player.cast.CastController;
import com.telraren.eitvplay.player.chat.ChatFragment;
import com.telraren.eitvplay.player.comment.CommentsFragment;
import com.telraren.eitvplay.player.control.PlayerCallback;
import com.telraren.eitvplay.player.control.PlayerControl;
import com.telraren.eitvplay.player.epg.ChannelClickListener;
import com.telraren.eitvplay.player.epg.EpgFragment;
import com.telraren.eitvplay.player.epg.MultiEpgFragment;
import com.telraren.eitvplay.player.epg.ProgramSelectListener;
import com.telraren.eitvplay.player.hls.HlsPlayerFragment;
import com.telraren.eitvplay.player.media.MediaDonationFragment;
import com.telraren.eitvplay.player.media.MediaInfoFragment;
import com.telraren.eitvplay.player.media.MediaTopInfoFragment;
import com.telraren.eitvplay.player.media.TopInfoData;
import com.telraren.eitvplay.player.navigation.SubChannelFragment;
import com.telraren.eitvplay.player.playlist.MediaNavigationFragment;
import com.telraren.eitvplay.player.playlist.RelatedVideosFragment;
import com.telraren.eitvplay.player.ui.ParentalPinDialog;
import com.telraren.eitvplay.player.ui.PinDialogCallback;
import com.telraren.eitvplay.player.ui.ProgressListener;
import com.telraren.eitvplay.player.ui.TooMuchUsersFragment;
import com.telraren.eitvplay.player.ui.event.EventStartListener;
import com.telraren.eitvplay.player.ui.event.NotStartedEventFragment;
import com.telraren.eitvplay.player.webview.WebViewFragment;
import com.telraren.eitvplay.userinterface.html.UrlListener;
import com.telraren.eitvplay.userinterface.widgets.FixedAspectRatioFrameLayout;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class EitvPlayerActivity extends BaseActivity implements Callback, PlayerCallback, SwipeRefreshLayout.OnRefreshListener, SelectionListener, ChannelClickListener, EventStartListener, ProgramSelectListener, CastStateListener,
        UrlListener, DownloadActionListener, MediaInfoListener, ProgressListener, PinDialogCallback {
    /**
     * The current media item. When it is non-null it wins over channel in loadContent,
     * replaceFragment, attachCast, playWebView and the SignedLink branch of onResponse.
     */
    private GeneralMediaInfo mediaInfo;
    /**
     * The loaded channel. It comes from the intent or from a Channel reply, and its channelInfo
     * drives live playback, the EPG and the channel-side lists.
     */
    private Channel channel;
    /**
     * The selected or currently airing programme. onChannelSelected and every ChannelGuide reply
     * clear it before they choose a new one.
     */
    private ProgramInfo programInfo;
    /**
     * Set only by a Playlist reply, or replaced by the force_list request in playUrl. Its
     * playlistInfo.id is the key of the playlist list in relatedFragments.
     */
    private Playlist playlist;
    private Instance instance;
    private User user;
    /**
     * The player that bindPlayer last bound. removePlayerFragment sets it back to null, and it is
     * null before the first bind.
     */
    private PlayerControl playerFragment;
    /**
     * The decor view's flags as read in onCreate. They are restored whenever the screen is not in
     * landscape.
     */
    private int defaultSystemUiVisibility;
    /**
     * Taken from the "offline" extra. In this mode a downloaded file is played and the statistics
     * and cast bindings are skipped.
     */
    private boolean offline;
    /**
     * Chooses the multi-EPG layout, which has no chat view or info and chat buttons. It also makes
     * loadContent start from the channel guide list.
     */
    private boolean multiEpgEnabled;
    private Guide guide;
    private String channelName;
    private EpgFragment epgFragment;
    /**
     * Receives the player and the content context through bindPlayer and numeric state codes from
     * the cast and player callbacks. It is reset on exit and on destroy.
     */
    private StatisticsManager playerController;
    private Toolbar toolbar;
    private View decorView;
    /**
     * Taken from the "component" extra. When it is set, programme panels and channel guides still
     * load even with the multi-EPG layout.
     */
    private boolean componentMode;
    /**
     * Position of the current channel in guide.list. The channel picker, the previous and next
     * steps and the Guide reply set it, and it is passed to the player fragments.
     */
    private int guideIndex = 0;
    /**
     * Updated only in onConfigurationChanged. Until then it is 0, which updateSystemUi treats as
     * portrait.
     */
    private int orientation;
    /**
     * Taken from the "channel_id" extra. It is used only when no media and no channel were passed
     * and multi-EPG is off.
     */
    private String channelId;
    private CastController castManager;
    /**
     * Passed to the player fragment and the cast controller. It is true for live linear channels
     * and for events played from a signed link, and false for recorded programmes.
     */
    private boolean liveStream;
    /**
     * Copied from mediaInfo.last_view_time in loadContent before each media request.
     */
    private int lastViewTime;
    /**
     * Set while a signed-link request is pending and cleared by its reply. It makes an
     * unsuccessful reply be ignored instead of closing the player.
     */
    private boolean awaitingSignedLink;
    /**
     * The last GeneralMedia reply. isParentallyLocked checks it before the channel, and playMedia
     * clears it when the PIN dialog opens.
     */
    private GeneralMedia commentableMedia;
    /**
     * Request code and permission set asked for before a realtime event page is loaded.
     */
    private int permissionRequestCode = 1;
    private String[] permissions = {"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"};
    /**
     * When false, playMedia skips the parental lock check. It is set false after the PIN is
     * accepted and for quizzes, and playUrl and playWebView set it back to true.
     */
    private boolean autoPlay = true;

    /**
     * Keyed by playlist id or channel id. The related, quiz and sub-channel lists all store under
     * the channel id, so for a channel the map keeps only the last one added.
     */
    private Map<String, MediaListFragment> relatedFragments;

    private ProgressBar progressBar;
    private AppCompatImageButton fullscreenButton;
    private LinearLayout additionalControls;
    private LinearLayout mainContainer;
    private FixedAspectRatioFrameLayout defaultContainer;
    private AppCompatImageView tvodLockView;
    private ScrollView infoScrollView;
    private AppCompatTextView errorText;
    private LinearLayout chatView;
    private AppCompatImageButton infoButton;
    private AppCompatImageButton chatButton;
    private SwipeRefreshLayout swipeLayout;
    private MediaRouteButton mediaRouteButton;
    private ImageButton backButton;

    /**
     * Parses the programme's start and end in UTC and compares both with the current time. A null
     * programme, a missing info or a bad date lands in the catch block and gives false.
     */
    private boolean isProgramLive(Program program) {
        boolean isProgramLive = false;

        try {
            // 'Z' is matched as a literal character, so the time is parsed in UTC by setting the
            // zone. Any parse error is reported as "not live".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date start = format.parse(program.info.start);
            Date end = format.parse(program.info.end);
            Calendar c = Calendar.getInstance();
            // Both comparisons are strict. For a programme running from 10:00 to 11:00, 10:30
            // counts as live, but exactly 10:00 or 11:00 does not.
            if (start.before(c.getTime()) && end.after(c.getTime())) {
                isProgramLive = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isProgramLive;
    }

    /**
     * Moves guideIndex forward by one and loads that guide entry through onChannelSelected, which
     * stores the same index again.
     */
    private void showNextChannel() {
        guideIndex++;
        onChannelSelected(guide.list.get(guideIndex), guideIndex);
    }

    /**
     * Landscape hides the bars, toolbar and info panels and centres the player; any other
     * orientation restores them. It runs from both onConfigurationChanged and
     * onWindowFocusChanged, so the flags are applied again whenever the window regains focus.
     */
    private void updateSystemUi() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

            // KITKAT or higher
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // The sticky immersive flag exists only from API 19, so it is added on top of the
                // base flags only there.
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            // The player fragment gets the same orientation and flags before the window does. It
            // is null until a player has been bound.
            if (playerFragment != null) {
                playerFragment.onPlayerStateChanged(Configuration.ORIENTATION_LANDSCAPE, uiOptions);
            }
            decorView.setSystemUiVisibility(uiOptions);
            toolbar.setVisibility(View.GONE);
            if (infoScrollView != null) {
                infoScrollView.setVisibility(View.GONE);
            }
            if (swipeLayout != null)
                swipeLayout.setVisibility(View.GONE);

            // Centring the frame in its RelativeLayout parent places the video in the middle of
            // the landscape screen.
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) defaultContainer.getLayoutParams();
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            defaultContainer.setLayoutParams(relativeParams);
        } else {
            if (playerFragment != null) {
                playerFragment.onPlayerStateChanged(Configuration.ORIENTATION_PORTRAIT, defaultSystemUiVisibility);
            }
            decorView.setSystemUiVisibility(defaultSystemUiVisibility);
            toolbar.setVisibility(View.VISIBLE);
            if (infoScrollView != null) {
                infoScrollView.setVisibility(View.VISIBLE);
                if (swipeLayout != null)
                    swipeLayout.setVisibility(View.VISIBLE);

                // Posting the scroll lets it run after the newly visible views are laid out, so
                // the info panel opens at its top.
                infoScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        infoScrollView.smoothScrollTo(0, 0);
                    }
                });
            }

            // Passing 0 as the rule value removes the centring that landscape added.
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) defaultContainer.getLayoutParams();
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            defaultContainer.setLayoutParams(relativeParams);
        }
    }

    /**
     * Builds a dialog of channel names in guide order. The tapped position is therefore both the
     * guide.list index and the new guideIndex.
     */
    private void showChannelPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EitvPlayerActivity.this);
        builder.setTitle(R.string.epg);

        String[] channels = channelNames();
        builder.setItems(channels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChannelInfo selectedChannel = guide.list.get(which);
                onChannelSelected(selectedChannel, which);
            }
        });
        builder.create().show();
    }

    /**
     * The flag is set before the request. The reply comes back to this activity's onResponse as a
     * SignedLink, or as an unsuccessful response that the flag then absorbs.
     */
    private void requestSignedLinkForChannel() {
        ChannelInfo channelInfo = channel.channelInfo;
        awaitingSignedLink = true;
        HttpRequester.requestSignedLink(EitvPlayerActivity.this, channelInfo.collection, channelInfo.id);
    }

    /**
     * Plays a recorded programme of the current channel from its HLS URL. The programme is
     * selected with a query parameter, so programme "p1" plays from "<channel HLS
     * URL>?program=p1". liveStream is cleared and no formats list is passed.
     */
    private void playChannelProgram() {
        if (programInfo != null) {
            ChannelInfo channelInfo = channel.channelInfo;
            String url = HttpRequester.getDefaultHlsPlayUrl(channelInfo.collection, programInfo.channel_id) + "?program=" + programInfo.id;
            liveStream = false;
            playUrl(url, programInfo.thumb_url, null);
        }
    }

    /**
     * Chooses how to present mediaInfo: first the parental PIN, then the TVOD lock, then a player
     * or status screen chosen by the media type.
     */
    private void playMedia() {
        if (this.mediaInfo == null) {
            return;
        }

        // The dialog is titled with the channel name when a channel is loaded, otherwise with the
        // media name. After onPinAccepted, autoPlay is false and this check is skipped on the next
        // load.
        if (isParentallyLocked() && autoPlay) {
            if (channel != null) {
                showInfoDialog(channel.channelInfo.name);
            } else if (mediaInfo != null) {
                showInfoDialog(mediaInfo.name);
            }
            // With commentableMedia cleared, isParentallyLocked falls back to the channel's
            // permission until the next media reply sets it again.
            commentableMedia = null;
            return;
        }

        // A TVOD media that the user has not bought shows the lock image over the thumbnail
        // instead of playing. Tapping the lock (set up in onCreate) opens the subscribe screen.
        if (this.mediaInfo.tvod_enabled && !this.mediaInfo.tvod_user) {
            showTvodLock();
        } else {
            switch (this.mediaInfo.type) {
                case "video":
                    case "audio":
                        // Video and audio both play the default HLS URL for their collection and
                        // id, together with the media's formats.
                        String hlsPlayUrl = HttpRequester.getDefaultHlsPlayUrl(mediaInfo.collection, mediaInfo.id);
                        playUrl(hlsPlayUrl, mediaInfo.thumb_url, mediaInfo.formats);
                        break;
                    case "embed":
                        // An embed is played natively when either its media type or its URL
                        // mentions m3u8. Otherwise it is rendered by the web view player.
                        // media_type may be absent, so it is compared from the literal side.
                        if ("m3u8".equals(mediaInfo.media_type) || mediaInfo.url.contains("m3u8")) {
                            playUrl(mediaInfo.url, mediaInfo.thumb_url, mediaInfo.formats);
                        } else {
                            String webViewPlayUrl = HttpRequester.getDefaultWebViewPlayUrl(mediaInfo.collection, mediaInfo.id);
                            playWebView(webViewPlayUrl);
                        }
                        break;
                    // Pages are always shown through the web view URL, and playWebView then makes
                    // the fullscreen controls visible.
                    case "page":
                        String pageUrl = HttpRequester.getDefaultWebViewPlayUrl(mediaInfo.collection, mediaInfo.id);
                        playWebView(pageUrl);
                        break;
                    // Inside a playlist the archive URL also carries the playlist id. Outside one
                    // the plain web view URL is used.
                    case "archive":
                        String archiveUrl;
                        if (playlist != null) {
                            archiveUrl = HttpRequester.getDefaultWebViewArchivePlayUrl(playlist.playlistInfo.id, mediaInfo.collection, mediaInfo.id);
                        } else {
                            archiveUrl = HttpRequester.getDefaultWebViewPlayUrl(mediaInfo.collection, mediaInfo.id);
                        }
                        playWebView(archiveUrl);
                        break;
                    // Events branch on their flags in order: terminated, then published, then
                    // permanent, and otherwise a check of the start time. A start that cannot be
                    // parsed closes the player.
                    case "event":
                        try {
                            // A terminated event shows the "ended" status screen. Chat is offered
                            // only when chat_perm is set and the layout has a chat view.
                            if (this.mediaInfo.terminated) {
                                showStatusScreen(true, null);
                                if (this.mediaInfo.chat_perm) {
                                    if (chatView != null) {
                                        showChat(this.mediaInfo);
                                        chatView.setVisibility(View.VISIBLE);
                                        infoButton.setVisibility(View.VISIBLE);
                                        chatButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else if (this.mediaInfo.published) {
                                // A realtime event is always loaded in the web view. The
                                // permission request is asynchronous, so the page loads whether or
                                // not the permissions are granted.
                                if (this.mediaInfo.realtime) {
                                    if (!hasPermissions(this, permissions)) {
                                        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
                                    }
                                    String webViewPlayUrl = HttpRequester.getDefaultWebViewPlayUrl(mediaInfo.collection, mediaInfo.id);
                                    playWebView(webViewPlayUrl);
                                    if (this.mediaInfo.chat_perm) {
                                        if (chatView != null) {
                                            showChat(this.mediaInfo);
                                            chatView.setVisibility(View.VISIBLE);
                                            infoButton.setVisibility(View.VISIBLE);
                                            chatButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                // Streaming without realtime plays the event's HLS URL natively.
                                // Streaming together with realtime goes to the web view.
                                if (this.mediaInfo.streaming) {
                                    if (!this.mediaInfo.realtime) {
                                        String eventHlsPlayUrl = HttpRequester.getDefaultHlsPlayUrl(mediaInfo.collection, mediaInfo.id);
                                        playUrl(eventHlsPlayUrl, this.mediaInfo.thumb_url, this.mediaInfo.formats);
                                    } else {
                                        if (!hasPermissions(this, permissions)) {
                                            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
                                        }
                                        String webViewPlayUrl = HttpRequester.getDefaultWebViewPlayUrl(mediaInfo.collection, mediaInfo.id);
                                        playWebView(webViewPlayUrl);
                                    }
                                    if (this.mediaInfo.chat_perm) {
                                        if (chatView != null) {
                                            showChat(this.mediaInfo);
                                            chatView.setVisibility(View.VISIBLE);
                                            infoButton.setVisibility(View.VISIBLE);
                                            chatButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    // A published event that is neither streaming nor realtime
                                    // shows the "not started" screen with no start time.
                                    if (!this.mediaInfo.realtime) {
                                        showStatusScreen(false, null);
                                        if (this.mediaInfo.chat_perm) {
                                            if (chatView != null) {
                                                showChat(this.mediaInfo);
                                                chatView.setVisibility(View.VISIBLE);
                                                infoButton.setVisibility(View.VISIBLE);
                                                chatButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            } else if (this.mediaInfo.permanent) {
                                // A permanent event shows the status screen, and chat is added
                                // whenever the chat view exists, without checking chat_perm.
                                showStatusScreen(false, null);
                                if (chatView != null) {
                                    showChat(this.mediaInfo);
                                    chatView.setVisibility(View.VISIBLE);
                                    infoButton.setVisibility(View.VISIBLE);
                                    chatButton.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // An unpublished event passes its start to the status screen only
                                // if that start is still ahead. For example, a start one hour from
                                // now gives a countdown Date, while a start in the past passes
                                // null.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date start = format.parse(this.mediaInfo.start);
                                if (start.getTime() > System.currentTimeMillis()) {
                                    showStatusScreen(false, start);
                                } else {
                                    showStatusScreen(false, null);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            exitPlayer();
                        }
                        break;
                    // Any type not listed above closes the player.
                    default:
                        exitPlayer();
                        break;
                }
        }
    }

    /**
     * Returns the guide's channel names in guide.list order, or null when no guide has loaded yet.
     */
    private String[] channelNames() {
        if (guide != null) {
            LinkedList<String> chans = new LinkedList<>();
            for (int i = 0; i < guide.list.size(); i++) {
                chans.add(guide.list.get(i).name);
            }
            return chans.toArray(new String[chans.size()]);
        }

        return null;
    }

    /**
     * Moves guideIndex back by one and loads that guide entry through onChannelSelected.
     */
    private void showPreviousChannel() {
        guideIndex--;
        onChannelSelected(guide.list.get(guideIndex), guideIndex);
    }

    /**
     * Clears the info panels before they are rebuilt. The player, the related videos list and both
     * EPG fragments are kept, so playback and navigation survive a refresh.
     */
    private void removeFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (!(fragment instanceof PlayerControl) && !(fragment instanceof RelatedVideosFragment)
                        && !(fragment instanceof EpgFragment) && !(fragment instanceof MultiEpgFragment)) {
                    fragmentTransaction.remove(fragment);
                }
            }
            // The loss-allowing commit lets this run from network callbacks even after the
            // activity state has been saved. When there are no fragments, nothing is committed.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Removes at most one PlayerControl fragment and forgets it. The TVOD lock is hidden even when
     * no fragment was found.
     */
    private void removePlayerFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof PlayerControl) {
                    fragmentTransaction.remove(fragment);
                    playerFragment = null;
                    break;
                }
            }

            fragmentTransaction.commitAllowingStateLoss();
        }

        tvodLockView.setVisibility(View.GONE);
    }

    /**
     * Swaps the fragment in the container and then decides whether the cast button is shown. A
     * failed commit is logged, and the cast step still runs.
     */
    private void replaceFragment(int id, Fragment fragment, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(id, fragment, tag);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaInfo != null) {
            boolean isEmbedHls = mediaInfo.type.equals("embed") && mediaInfo.media_type != null && mediaInfo.media_type.equals("m3u8");

            // The grouping is (not video and not embed HLS) or offline. So audio, pages and
            // anything offline hide the button, while video or an embed whose media_type is "m3u8"
            // go to setupCast. A channel without media always goes to setupCast.
            if (!mediaInfo.type.equals("video") && !isEmbedHls || offline) {
                mediaRouteButton = findViewById(R.id.media_route_button);
                mediaRouteButton.setVisibility(View.GONE);
            } else {
                setupCast();
            }
        } else if (channel != null) {
            setupCast();
        }
    }

    /**
     * Finishes setting up an HLS fragment and places it in defaultContainer. Media fields are
     * applied only when a typed media exists, so channel playback keeps the fragment's defaults.
     */
    private void attachAndPlay(HlsPlayerFragment hlsPlayerFragment) {
        String preRollDate = null;
        if (mediaInfo != null && mediaInfo.type != null) {
            // preRollDate carries the media id for events and an empty string for other media. It
            // stays null for channel playback.
            preRollDate = mediaInfo.type.equals("event") ? mediaInfo.id : "";
            hlsPlayerFragment.setVideoId(mediaInfo.id);
            hlsPlayerFragment.setContentType(mediaInfo.collection);
            if (mediaInfo.duration_in_seconds != null && instance.instanceInfo.player_progress) {
                hlsPlayerFragment.setResumeEnabled(true);
                // The player resumes from the saved position only when it is before the end. For
                // example, with duration "600" a saved time of 600 starts from the beginning, as
                // does an empty or non-numeric duration.
                int durationSeconds = CommonUtils.durationSeconds(mediaInfo.duration_in_seconds);
                if (mediaInfo.last_view_time < durationSeconds) {
                    hlsPlayerFragment.setSavedPosition(lastViewTime);
                }
            }
            // Audio keeps playing, through setKeepPlaying, while video does not.
            boolean isAudio = mediaInfo.type.equals("audio");
            hlsPlayerFragment.setKeepPlaying(isAudio);
        }

        // Playback is bound before the statistics and cast bindings and before the fragment is
        // committed.
        hlsPlayerFragment.bindPlayback(this, preRollDate, user);

        if (!offline) {
            bindPlayer(hlsPlayerFragment);
            attachCast(hlsPlayerFragment);
            // Offline playback binds nothing and reports no state code.
            playerController.onPlayerStateChanged(4);
        }
        // The tag is whatever name the fragment reports through getClassName.
        replaceFragment(defaultContainer.getId(), hlsPlayerFragment, hlsPlayerFragment.getClassName());
    }

    /**
     * Rebuilds the programme panels. In multi-EPG mode outside component mode only the top info is
     * shown, because the multi-EPG list already covers the rest.
     */
    private void showProgram(Program program) {
        removeFragments();
        showTopInfo();

        if (multiEpgEnabled && !componentMode) {
            return;
        }

        if (program != null) {
            showProgramInfo(program);
        }

        // A new EPG fragment is created with no guide here, and showEpg replaces any earlier one.
        showEpg(null);
        showRelatedContent();
        showQuizzes();

        // Each sub-channel is fetched from page 1 with its own callback. Failures and unsuccessful
        // replies are dropped, so the missing lists are simply not shown.
        for (SubChannelInfo info : channel.subchannels) {
            HttpRequester.requestSubChannel(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {

                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        Object responseData = response.body();
                        if (responseData instanceof SubChannel) {
                            SubChannel subChannel = (SubChannel) responseData;
                            showSubChannel(subChannel);
                        }
                    }
                }
            }, channel.channelInfo.id, info.id, 1, false);
        }
    }

    /**
     * Rebuilds every media panel in this order, several of them into the same info container. Each
     * helper checks its own conditions and may add nothing.
     */
    private void showMedia(GeneralMedia media) {
        removeFragments();
        showPlaylistInfo();
        showMediaInfo(media);
        showDonation(media);
        showPlaylistNavigation(media);
        showComments(media);

        if (infoScrollView != null) {
            // The 300 ms delay lets the newly committed fragments lay out before the scroll view
            // returns to its top.
            infoScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    infoScrollView.smoothScrollTo(0, 0);
                }
            }, 300);
        }
    }

    /**
     * The dialog reports back through onPinAccepted or onPinCancelled on this activity.
     */
    private void showInfoDialog(String blockEntityName) {
        ParentalPinDialog dialog = new ParentalPinDialog(this, instance, blockEntityName, this);
        dialog.applyStyle(instance);
        dialog.show();
    }

    /**
     * Both layouts may lack the swipe layout, so every spinner change goes through this null
     * check.
     */
    private void setRefreshing(boolean refreshing) {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Shows the thumbnail behind the player area while content loads. playUrl clears the
     * background once a native player is set up.
     */
    private void loadBackground(String url) {
        BaseTarget target = new BaseTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                super.onResourceReady(resource, transition);
                if (resource instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) resource;
                    defaultContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }
        };

        ImageLoader.loadIntoTarget(this, url, target);
    }

    /**
     * Used by pull-to-refresh. It fetches the media again with the instance's TVOD and donation
     * flags, but the inline callback only rebuilds the panels and never restarts playback. The
     * spinner stops on failure and on any response.
     */
    private void requestMediaInfo() {
        InstanceInfo instanceInfo = instance.instanceInfo;
        boolean tvod = instanceInfo.tvod_enabled;
        boolean donation = instanceInfo.donation_enabled;
        HttpRequester.requestMedia(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                setRefreshing(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Object responseData = response.body();
                    if (responseData instanceof GeneralMedia) {
                        GeneralMedia media = (GeneralMedia) responseData;
                        showMedia(media);
                    }
                }
                setRefreshing(false);
            }
        }, mediaInfo.collection, mediaInfo.id, 1, tvod, donation);
    }

    /**
     * The programme counterpart of requestMediaInfo: it refreshes only the panels and stops the
     * spinner whatever the outcome.
     */
    private void requestProgramInfo() {
        HttpRequester.requestProgram(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                setRefreshing(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    Object responseData = response.body();
                    if (responseData instanceof Program) {
                        Program program = (Program) responseData;
                        showProgram(program);
                    }
                }
                setRefreshing(false);
            }
        }, programInfo.channel_id, programInfo.id, 1);
    }

    /**
     * The tag is the fragment's class name, so fragments of the same class added more than once
     * share a tag. Commit errors are logged and ignored.
     */
    private void addFragment(int id, Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(id, fragment, fragment.getClass().getName());
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used where a fragment must later be found by tag, such as the playlist navigation that
     * onSeekRequested looks up.
     */
    private void addTaggedFragment(int id, Fragment fragment, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(id, fragment, tag);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A media reply's permission takes precedence. Without one, the channel's permission applies,
     * and with neither the content counts as unlocked.
     */
    private boolean isParentallyLocked() {
        if (commentableMedia != null) {
            if (!commentableMedia.user_parental_permission) {
                return true;
            }
        } else if (channel != null) {
            if (!channel.user_parental_permission) {
                return true;
            }
        }
        return false;
    }

    /**
     * The button is wired only when the instance enables casting and the Cast framework gives a
     * context. The activity registers as a cast state listener, which drives onCastStateChanged.
     * Any exception is logged and leaves the button as it was.
     */
    private void setupCast() {
        try {
            mediaRouteButton = findViewById(R.id.media_route_button);

            if (instance.instanceInfo.chromecast_enabled) {
                CastContext castContext = CastContext.getSharedInstance(EitvApplication.getInstance());
                if (mediaRouteButton != null && castContext != null) {
                    CastButtonFactory.setUpMediaRouteButton(EitvApplication.getInstance(), mediaRouteButton);
                    castContext.addCastStateListener(this);
                    mediaRouteButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the cast controller the media when there is one, otherwise the channel, along with the
     * player view and the live flag. Nothing happens once castManager has been cleared in
     * onDestroy.
     */
    private void attachCast(PlayerControl playerView) {
        if (mediaInfo != null && castManager != null) {
            castManager.setMediaInfo(mediaInfo);
            castManager.setPlayerView(playerView);
            castManager.setLive(liveStream);
        } else {
            if (channel != null && castManager != null) {
                castManager.setChannel(channel.channelInfo);
                castManager.setPlayerView(playerView);
                castManager.setLive(liveStream);
            }
        }
    }

    /**
     * For a channel the item count is -1, where playlists pass num_media. In multi-EPG mode the
     * panel is replaced under a fixed tag, so switching channels does not stack panels.
     */
    private void showTopInfo() {
        if (channel != null) {
            MediaTopInfoFragment topInfoFragment = new MediaTopInfoFragment();
            topInfoFragment.onInstanceUpdated(instance);
            ChannelInfo channelInfo = channel.channelInfo;
            topInfoFragment.setMediaInfo(new TopInfoData(channelInfo.name, channelInfo.collection, -1, channelInfo.description, channelInfo.html_description, channelInfo.properties));
            topInfoFragment.setHtmlListener(this);
            if (multiEpgEnabled) {
                replaceFragment(R.id.eitv_player_media_info_container, topInfoFragment, "topInfoFragment");
            } else {
                addFragment(R.id.eitv_player_media_info_container, topInfoFragment);
            }
        }
    }

    /**
     * Quiz items open the quiz screen. Other items go to the three-argument playMedia, not the
     * no-argument one in this activity.
     */
    private void showRelatedContent() {
        if (channel != null && channel.medias.size() > 0) {
            ChannelListFragment channelContentFragment = new ChannelListFragment();
            channelContentFragment.onInstanceUpdated(instance);
            channelContentFragment.setItemClickListener(new SelectionListener() {
                @Override
                public void onSelected(Object object) {
                    if (object instanceof GeneralMediaInfo) {
                        GeneralMediaInfo info = (GeneralMediaInfo) object;
                        if (info.type.equals("quiz")) {
                            openQuiz(instance, user, info.id, null, null, false);
                        } else {
                            playMedia(info, instance, user);
                        }
                    }
                }
            });
            channelContentFragment.setChannel(channel);
            relatedFragments.put(channel.channelInfo.id, channelContentFragment);

            addFragment(R.id.eitv_player_media_related_content, channelContentFragment);
        }
    }

    /**
     * Every item in this list opens the quiz screen.
     */
    private void showQuizzes() {
        if (channel != null && channel.quizzes.size() > 0) {
            QuizListFragment quizListFragment = new QuizListFragment();
            quizListFragment.onInstanceUpdated(instance);
            quizListFragment.setItemClickListener(new SelectionListener() {
                @Override
                public void onSelected(Object object) {
                    if (object instanceof GeneralMediaInfo) {
                        GeneralMediaInfo info = (GeneralMediaInfo) object;
                        openQuiz(instance, user, info.id, null, null, false);
                    }
                }
            });
            quizListFragment.setChannel(channel);
            relatedFragments.put(channel.channelInfo.id, quizListFragment);

            addFragment(R.id.eitv_player_media_related_content, quizListFragment);
        }
    }

    /**
     * Binds the chat to the current user and to the media passed in.
     */
    private void showChat(GeneralMediaInfo mediaInfo) {
        ChatFragment chatFragment = new ChatFragment();
        chatFragment.onInstanceUpdated(instance);
        chatFragment.setUser(user);
        chatFragment.setMediaInfo(mediaInfo);
        addFragment(R.id.eitv_player_chat, chatFragment);
    }

    /**
     * Without comment permission there is no panel. A guest (null user) sees it only when the
     * media already has at least one comment.
     */
    private void showComments(GeneralMedia mediaData) {
        if (mediaData.info == null || !mediaData.info.comment_perm) {
            return;
        }

        if ((user == null && mediaData.info.comments == 0)) {
            return;
        }

        CommentsFragment commentsFragment = new CommentsFragment();
        commentsFragment.onInstanceUpdated(instance);
        commentsFragment.setUser(user);
        commentsFragment.setMedia(mediaData);
        addFragment(R.id.eitv_player_media_comments_container, commentsFragment);
    }

    /**
     * Shown only when donations are enabled both for the instance and for this media.
     */
    private void showDonation(GeneralMedia mediaData) {
        if (instance.instanceInfo.donation_enabled && mediaData.info.donation_enabled) {
            MediaDonationFragment donationFragment = new MediaDonationFragment();
            donationFragment.onInstanceUpdated(instance);
            donationFragment.setMediaInfo(mediaData.info);
            addFragment(R.id.eitv_player_media_info_container, donationFragment);
        }
    }

    /**
     * The fragment is built the same way in both branches. The first time it is added under the
     * "epgFragment" tag, and later ones replace it, so only one EPG is shown and the field always
     * refers to the newest.
     */
    private void showEpg(ChannelGuide guide) {
        if (epgFragment == null) {
            epgFragment = new EpgFragment();
            epgFragment.onInstanceUpdated(instance);
            epgFragment.setChannel(channel.channelInfo);
            epgFragment.setListener(this);
            epgFragment.setGuide(guide);
            addTaggedFragment(R.id.eitv_player_epg_container, epgFragment, "epgFragment");
        } else {
            epgFragment = new EpgFragment();
            epgFragment.onInstanceUpdated(instance);
            epgFragment.setChannel(channel.channelInfo);
            epgFragment.setListener(this);
            epgFragment.setGuide(guide);
            replaceFragment(R.id.eitv_player_epg_container, epgFragment, "epgFragment");
        }
    }

    /**
     * Builds a native HLS player for the URL, which may be a local file path when offline, and
     * then hands it to attachAndPlay. Any exception during setup is logged and nothing plays.
     */
    private void playUrl(final String url, String thumb, List<String> formats) {
        try {
            // The background is cleared so the loading thumbnail does not show behind the video.
            defaultContainer.setBackground(null);
            final HlsPlayerFragment fragment = new HlsPlayerFragment();
            fragment.setStreamUrl(url);
            fragment.setArtworkPath(thumb);
            fragment.setLive(liveStream);
            fragment.onInstanceUpdated(instance);
            fragment.setUser(user);
            fragment.setFormats(formats);
            fragment.setLocalFile(offline);
            if (mediaInfo != null) {
                fragment.setSubtitleTrackCount(mediaInfo.num_audios);
            }

            fragment.setEpgClickListener(this);
            // In multi-EPG mode the player also gets the guide, the current index and the default
            // UI flags.
            if (multiEpgEnabled) {
                fragment.setEpgGuide(guide);
                fragment.setEpgIndex(guideIndex);
                fragment.onPlayerStateChanged(orientation, defaultSystemUiVisibility);
            }
            if (instance.instanceInfo.player_progress) {
                fragment.setResumeEnabled(true);
            }

            if (mediaInfo != null) {
                fragment.setSpherical(mediaInfo.vr360);
            }
            // Playback resets autoPlay, so the PIN check applies again on the next load.
            autoPlay = true;

            // The fullscreen web view controls never apply to native playback.
            additionalControls.setVisibility(View.GONE);
            if (playlist != null) {
                // When the playlist forces list order, its progress is fetched first and the
                // fragment is attached from the callback, so the early return stops a second
                // attach. A failed request still plays.
                if (playlist.playlistInfo.force_list) {
                    HttpRequester.requestPlaylistMedia(new Callback() {
                        @Override
                        public void onFailure(Call call, Throwable t) {
                            attachAndPlay(fragment);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (response.body() instanceof Playlist) {
                                playlist = (Playlist) response.body();
                                // The time bar is shown only when the user's watched percent is
                                // strictly above the playlist's required percent. For example, 80
                                // against 50 shows it, while 50 against 50 hides it.
                                fragment.setShowTimeBar(playlist.view_percent > playlist.playlistInfo.view_percent);
                            }
                            attachAndPlay(fragment);
                        }
                    }, playlist.playlistInfo.id, mediaInfo.collection, mediaInfo.id);
                    return;
                }
            } else {
                // Outside a playlist, live streams hide the time bar. A playlist that does not
                // force order leaves the fragment's default.
                fragment.setShowTimeBar(liveStream ? false : true);
            }

            attachAndPlay(fragment);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Colors the player chrome from the instance's color strings. Color.parseColor accepts forms
     * such as "#RRGGBB" and throws on an unparsable value. The fullscreen button is always tinted,
     * and everything else only when the theme is enabled.
     */
    private void applyColors() {
        int color_header_bg = Color.parseColor(instance.instanceInfo.color_header_bg);
        int color_header_font = Color.parseColor(instance.instanceInfo.color_header_font);
        int color_body_bg = Color.parseColor(instance.instanceInfo.color_body_bg);
        int color_primary_bg = Color.parseColor(instance.instanceInfo.color_primary_bg);
        int color_primary_font = Color.parseColor(instance.instanceInfo.color_primary_font);
        int white_color = getResources().getColor(R.color.white);
        int accent_color = getResources().getColor(R.color.colorAccent);

        // With the theme on, the fullscreen button uses the primary colors instead of the white
        // and accent resources.
        if (instance != null) {
            if (ThemeUtils.isThemeEnabled()) {
                white_color = color_primary_font;
                accent_color = color_primary_bg;
            }
        }

        fullscreenButton.setColorFilter(white_color, PorterDuff.Mode.SRC_ATOP);
        fullscreenButton.getBackground().setColorFilter(accent_color, PorterDuff.Mode.SRC_ATOP);

        if (instance != null) {
            if (!ThemeUtils.isThemeEnabled()) {
                return;
            }
        } else {
            return;
        }

        toolbar.setBackgroundColor(color_header_bg);
        backButton.setColorFilter(color_header_font, PorterDuff.Mode.SRC_ATOP);

        if (swipeLayout != null) {
            swipeLayout.setBackgroundColor(color_body_bg);
        }

        if (this.chatView != null) {
            this.chatView.setBackgroundColor(color_body_bg);
        }

        tvodLockView.setBackgroundColor(color_primary_bg);
        tvodLockView.setColorFilter(color_primary_font, PorterDuff.Mode.SRC_ATOP);

        progressBar.getIndeterminateDrawable().setColorFilter(color_primary_bg, PorterDuff.Mode.MULTIPLY);

        // The info and chat buttons exist only in the standard layout, so they are tinted only
        // there.
        if (!multiEpgEnabled) {
            infoButton.setColorFilter(color_body_bg, PorterDuff.Mode.MULTIPLY);
            chatButton.setColorFilter(color_body_bg, PorterDuff.Mode.MULTIPLY);

            infoButton.getDrawable().setColorFilter(color_primary_bg, PorterDuff.Mode.MULTIPLY);
            chatButton.getDrawable().setColorFilter(color_primary_bg, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Replaces playback with the TVOD lock image and loads the media thumbnail behind it. The
     * container is null-checked because the load finishes asynchronously and may complete after
     * onDestroy.
     */
    private void showTvodLock() {
        removePlayerFragment();
        tvodLockView.setVisibility(View.VISIBLE);

        BaseTarget target = new BaseTarget() {
            @Override
            public void onResourceReady(Object resource, Transition transition) {
                super.onResourceReady(resource, transition);

                if (resource instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) resource;
                    if (defaultContainer != null) {
                        defaultContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
                    }
                }
            }
        };

        ImageLoader.loadIntoTarget(getApplicationContext(), mediaInfo.thumb_url, target);
    }

    /**
     * The central loader, checked in order: a media item first, then no channel (guide or channel
     * by id), then a programme outside component mode, then a live linear channel. Anything else
     * closes the player. It first removes the player and shows the spinner.
     */
    private void loadContent() {
        errorText.setVisibility(View.GONE);
        removePlayerFragment();
        progressBar.setVisibility(View.VISIBLE);

        if (mediaInfo != null) {
            lastViewTime = mediaInfo.last_view_time;

            // For a playlist, the Playlist reply sets mediaInfo to the initial media and calls
            // back into loadContent, which then takes the media branch.
            if (mediaInfo.type.equals("playlist")) {
                HttpRequester.requestPlaylist(EitvPlayerActivity.this, mediaInfo.id, 1, 1);
            } else {
                loadBackground(mediaInfo.thumb_url);
                if (mediaInfo.type.equals("quiz")) {
                    // Quizzes skip the parental check and are fetched with their own request. The
                    // QuizMedia reply then shows them in a web view.
                    autoPlay = false;
                    HttpRequester.requestQuiz(this, mediaInfo.id);
                } else {
                    // Other media are fetched from page 1 with the instance's TVOD and donation
                    // flags. The GeneralMedia reply then calls showMedia and playMedia.
                    InstanceInfo instanceInfo = instance.instanceInfo;
                    boolean tvod = instanceInfo.tvod_enabled;
                    boolean donation = instanceInfo.donation_enabled;
                    HttpRequester.requestMedia(EitvPlayerActivity.this, mediaInfo.collection, mediaInfo.id, 1, tvod, donation);
                }
            }
        } else if (channel == null) {
            // In multi-EPG mode the guide list is requested first, and its reply picks the
            // starting channel.
            if (multiEpgEnabled) {
                HttpRequester.requestGuide(this);
            } else {
                if (channelId != null && !channelId.isEmpty()) {
                    HttpRequester.requestChannel(new Callback() {
                        @Override
                        public void onFailure(Call call, Throwable t) {
                            exitPlayer();
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (response.isSuccessful() && response.body() instanceof Channel) {
                                channel = (Channel) response.body();
                                // Once the channel is set, the recursive call takes the programme
                                // or live branch.
                                loadContent();
                            } else {
                                exitPlayer();
                            }
                        }
                    }, channelId, 1, 1, false);
                } else {
                    exitPlayer();
                }
            }
        } else if (programInfo != null && !componentMode) {
            // A programme passed in the intent is loaded through the same path as a programme
            // picked in the EPG.
            onProgramSelected(programInfo);
        } else if (channel.channelInfo.live_linear) {
            // A live linear channel is requested again with the activity as callback. The Channel
            // reply requests the channel guide, and that reply decides between the airing
            // programme and a live signed link.
            liveStream = true;
            loadBackground(channel.channelInfo.thumb_url);
            HttpRequester.requestChannel(EitvPlayerActivity.this, channel.channelInfo.id, 1, 1, false);
        } else {
            // A channel that is not live linear and has no programme to show closes the player.
            exitPlayer();
        }
    }

    private void showMediaInfo(GeneralMedia mediaData) {
        MediaInfoFragment mediaInfoFragment = new MediaInfoFragment();
        mediaInfoFragment.onInstanceUpdated(instance);
        mediaInfoFragment.setUser(user);
        mediaInfoFragment.setMedia(mediaData);
        mediaInfoFragment.setHtmlListener(this);
        mediaInfoFragment.setLikeCallback(this);
        addFragment(R.id.eitv_player_media_info_container, mediaInfoFragment);
    }

    /**
     * Adds, rather than replaces, the event status screen over the player area. Passing ended
     * shows the finished state, and a non-null date gives the start time. The screen reports a
     * start through onEventStarted.
     */
    private void showStatusScreen(boolean ended, Date startDate) {
        NotStartedEventFragment notStartedEventFragment = new NotStartedEventFragment();
        notStartedEventFragment.setEventId(mediaInfo.id);
        notStartedEventFragment.setEnded(ended);
        notStartedEventFragment.setStartTime(startDate);
        notStartedEventFragment.setListener(this);
        notStartedEventFragment.setUser(user);
        addFragment(defaultContainer.getId(), notStartedEventFragment);
    }

    /**
     * The playlist header uses the playlist's num_media as its item count.
     */
    private void showPlaylistInfo() {
        if (playlist != null) {
            MediaTopInfoFragment topInfoFragment = new MediaTopInfoFragment();
            topInfoFragment.onInstanceUpdated(instance);
            topInfoFragment.setMediaInfo(new TopInfoData(playlist.playlistInfo.name, playlist.playlistInfo.collection, playlist.playlistInfo.num_media, playlist.playlistInfo.description, playlist.playlistInfo.html_description, playlist.playlistInfo.properties));
            topInfoFragment.setHtmlListener(this);
            addFragment(R.id.eitv_player_media_info_container, topInfoFragment);
        }
    }

    /**
     * The navigation fragment is re-added for each media under a fixed tag so onSeekRequested can
     * find it. The related list is created once per playlist id and reused, and a reused list is
     * linked to the new navigation fragment.
     */
    private void showPlaylistNavigation(GeneralMedia mediaData) {
        if (playlist != null) {
            MediaNavigationFragment navigationFragment = new MediaNavigationFragment();
            navigationFragment.setPlaylistData(playlist);
            navigationFragment.onInstanceUpdated(instance);
            navigationFragment.setCurrentMedia(mediaData.info);
            navigationFragment.setPlayerListener(this);
            addTaggedFragment(R.id.eitv_player_next_medias_container, navigationFragment, "playlistmediasnavigation");

            MediaListFragment listFragment = relatedFragments.get(playlist.playlistInfo.id);
            if (listFragment == null) {
                RelatedVideosFragment fragment = new RelatedVideosFragment();
                fragment.onInstanceUpdated(instance);
                fragment.setItemClickListener(this);
                fragment.setPlaylist(playlist);
                relatedFragments.put(playlist.playlistInfo.id, fragment);
                addFragment(R.id.eitv_player_media_related_content, fragment);
            } else {
                if (listFragment instanceof RelatedVideosFragment) {
                    RelatedVideosFragment fragment = ((RelatedVideosFragment) listFragment);
                    fragment.setPlaylistListener(navigationFragment);
                }
            }
        }
    }

    /**
     * Tagged "programInfoFragment", unlike the media info panel, which is tagged by class name.
     */
    private void showProgramInfo(Program program) {
        MediaInfoFragment mediaInfoFragment = new MediaInfoFragment();
        mediaInfoFragment.onInstanceUpdated(instance);
        mediaInfoFragment.setUser(user);
        mediaInfoFragment.setProgram(program);
        mediaInfoFragment.setHtmlListener(this);
        addTaggedFragment(R.id.eitv_player_media_info_container, mediaInfoFragment, "programInfoFragment");
    }

    /**
     * Resets the statistics manager before it is given the new player and the current media,
     * programme, playlist and channel, any of which may be null.
     */
    private void bindPlayer(PlayerControl playerView) {
        this.playerFragment = playerView;
        playerController.reset();
        playerController.setPlayer(playerFragment);
        playerController.setMedia(mediaInfo);
        playerController.setProgram(programInfo);
        playerController.setPlaylist(playlist);
        if (channel != null) {
            playerController.setChannel(channel.channelInfo);
        }
    }

    /**
     * A missing or empty sub-channel adds nothing. Item clicks follow the same quiz-or-play rule
     * as the channel list.
     */
    private void showSubChannel(SubChannel subChannel) {
        if (subChannel != null && subChannel.medias.size() > 0) {
            SubChannelFragment content = new SubChannelFragment();
            content.onInstanceUpdated(instance);
            content.setItemClickListener(new SelectionListener() {
                @Override
                public void onSelected(Object object) {
                    if (object instanceof GeneralMediaInfo) {
                        GeneralMediaInfo info = (GeneralMediaInfo) object;
                        if (info.type.equals("quiz")) {
                            openQuiz(instance, user, info.id, null, null, false);
                        } else {
                            playMedia(info, instance, user);
                        }
                    }
                }
            });
            content.setSubChannel(subChannel);
            relatedFragments.put(channel.channelInfo.id, content);
            addFragment(R.id.eitv_player_media_related_content, content);
        }
    }

    /**
     * Shows a URL in the web player fragment. In multi-EPG mode the fragment also gets the guide
     * and the current index.
     */
    private void playWebView(String url) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(url);
        fragment.onInstanceUpdated(instance);
        fragment.setPageConfig(this);
        if (multiEpgEnabled) {
            fragment.setEpgListener(this);
            fragment.setGuide(guide);
            fragment.setEpgIndex(guideIndex);
        }
        fragment.setPlayerCallback(this);

        // Only archives and pages show the fullscreen controls. A channel without media hides them
        // for embeds and leaves them unchanged otherwise.
        if (mediaInfo != null) {
            if (mediaInfo.type.equals("archive") || mediaInfo.type.equals("page")) {
                additionalControls.setVisibility(View.VISIBLE);
            } else {
                additionalControls.setVisibility(View.GONE);
            }
        } else if (channel.channelInfo.type.equals("embed")) {
            additionalControls.setVisibility(View.GONE);
        }

        if (!offline) {
            bindPlayer(fragment);
            attachCast(fragment);
        }

        autoPlay = true;
        // The fragment is tagged by its own getFragmentTag name.
        replaceFragment(defaultContainer.getId(), fragment, fragment.getFragmentTag());

        // Web content marks the playlist list entry as 100 percent watched as soon as it opens.
        if (playlist != null) {
            MediaListFragment listFragment = relatedFragments.get(playlist.playlistInfo.id);
            if (listFragment instanceof RelatedVideosFragment) {
                ((RelatedVideosFragment) listFragment).setProgressPercent(100);
            }
        }
    }

    /**
     * Resets statistics, cancels every HTTP request and hides the keyboard before finishing.
     * Canceled calls then reach onFailure as canceled and do not close the player again.
     */
    private void exitPlayer() {
        if (this.playerController != null) {
            this.playerController.reset();
        }
        HttpRequester.cancelAllRequests();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        finish();
    }

    //Implements interfaces

    @Override
    public void onConnected() {
        this.progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        clearFragments();
        loadContent();
    }

    @Override
    public void setLoading(boolean loading) {

    }

    /**
     * Stops the current player and cancels pending requests. A non-null media becomes the new
     * content; null asks the playlist list to select its next item.
     */
    @Override
    public void onMediaInfoLoaded(GeneralMediaInfo mediaInfo) {
        if (this.playerFragment != null) {
            this.playerFragment.stop();
        }
        HttpRequester.cancelAllRequests();
        if (mediaInfo != null) {
            this.mediaInfo = mediaInfo;
            this.loadContent();
        } else {
            if (this.playlist != null) {
                MediaListFragment listFragment = relatedFragments.get(this.playlist.playlistInfo.id);
                listFragment.selectNextWhenReady();
            }
        }
    }

    /**
     * Reloads the event once it starts, through the same full reset as onConnected.
     */
    @Override
    public void onEventStarted() {
        progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        clearFragments();
        loadContent();
    }

    /**
     * Disconnects every Faye channel and removes all fragments, unlike removeFragments, which
     * keeps the player and lists. playerFragment and epgFragment keep their references.
     */
    @Override
    public void clearFragments() {
        FayeManager.getInstance().disconnectAll();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commitAllowingStateLoss();

        if (tvodLockView != null) {
            tvodLockView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showFragment(Fragment fragment) {

    }

    /**
     * Shows the error text and stops the spinner. The log labels the message as a playback error.
     */
    @Override
    public void onDeviceSelected(String error) {
        Log.d("EitvPLayerActivity", "onPlaybackError: " + error);
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * With autoPlay off, the reload's playMedia skips the lock check that opened the PIN dialog.
     */
    @Override
    public void onPinAccepted() {
        Log.d("PARENTALCONTROLUNBLOCK", "onParentalControlUnblocked: YES");
        autoPlay = false;
        this.loadContent();
    }

    @Override
    public void onMuteChanged(boolean isMuted) {

    }

    @Override
    public void onProgramSelected(ProgramInfo programInfo) {
        // A programme from another channel's row switches the player to that channel first; its
        // load comes back here through loadContent with the programme kept.
        if (guide != null && channel != null && !programInfo.channel_id.equals(channel.channelInfo.id)) {
            for (int i = 0; i < guide.list.size(); i++) {
                if (guide.list.get(i).id.equals(programInfo.channel_id)) {
                    onChannelSelected(guide.list.get(i), i);
                    // Assigned after the call because onChannelSelected clears programInfo. The
                    // channel request is asynchronous, so the value is in place when its reply
                    // runs loadContent.
                    this.programInfo = programInfo;
                    return;
                }
            }
        }
        // Same channel, or no guide: pending requests are canceled and the programme is fetched
        // with the activity as callback, which reaches the Program branch of onResponse.
        HttpRequester.cancelAllRequests();
        progressBar.setVisibility(View.VISIBLE);
        setRefreshing(true);
        HttpRequester.requestProgram(this, programInfo.channel_id, programInfo.id, 1);
    }

    /**
     * The route button is disabled on the UI thread, and the player area is replaced by the
     * too-many-users screen, tagged with its status message.
     */
    @Override
    public void onCastStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaRouteButton != null) {
                    mediaRouteButton.setEnabled(false);
                }
            }
        });

        TooMuchUsersFragment tooMuchUsersFragment = new TooMuchUsersFragment();
        tooMuchUsersFragment.onInstanceUpdated(instance);
        tooMuchUsersFragment.setListener(this);
        replaceFragment(defaultContainer.getId(), tooMuchUsersFragment, tooMuchUsersFragment.getStatusMessage());
    }

    /**
     * Closing the cast session is handled as a user change with the "signout" reason.
     */
    @Override
    public void onCastClosed() {
        handleUserChange(user, false, "signout");
    }

    /**
     * Reports state code 1 to the statistics manager while casting is paused.
     */
    @Override
    public void onCastPaused() {
        if (playerController != null) {
            playerController.onPlayerStateChanged(1);
        }
    }

    /**
     * Reports state code 0 on resume and stops the spinner.
     */
    @Override
    public void onCastResumed() {
        if (playerController != null) {
            playerController.onPlayerStateChanged(0);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * State 1 hides the route button, and every other state shows it.
     */
    @Override
    public void onCastStateChanged(int state) {
        if (state == 1) {
            mediaRouteButton.setVisibility(View.GONE);
        } else {
            mediaRouteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The position is passed on as a progress percent to the playlist's list and to its navigation
     * fragment.
     */
    @Override
    public void onSeekRequested(long duration, int currentPosition) {
        if (playlist != null) {
            RelatedVideosFragment fragment = (RelatedVideosFragment) relatedFragments.get(playlist.playlistInfo.id);
            if (fragment != null) {
                fragment.setProgressPercent(currentPosition);
                MediaNavigationFragment navigationFragment = (MediaNavigationFragment) getSupportFragmentManager().findFragmentByTag("playlistmediasnavigation");
                navigationFragment.setPlayerPosition(currentPosition);
            }
        }
    }

    /**
     * Reports state code 3, then advances to the next playlist item when a playlist is loaded, or
     * else to the next EPG programme.
     */
    @Override
    public void onVolumeRequested() {
        if (playerController != null) {
            playerController.onPlayerStateChanged(3);
        }
        if (playlist != null) {
            MediaListFragment listFragment = relatedFragments.get(playlist.playlistInfo.id);
            listFragment.selectNextWhenReady();
        } else if (epgFragment != null) {
            epgFragment.selectNextProgram();
        }
    }

    /**
     * Reports state codes 1 and 2 in that order.
     */
    @Override
    public void onCastError() {
        playerController.onPlayerStateChanged(1);
        playerController.onPlayerStateChanged(2);
    }

    /**
     * Pull-to-refresh removes the info panels and fetches the media or programme again. Media
     * takes precedence, and playback is not restarted.
     */
    @Override
    public void onRefresh() {
        setRefreshing(true);
        removeFragments();
        HttpRequester.cancelAllRequests();
        if (mediaInfo != null) {
            requestMediaInfo();
        } else if (programInfo != null) {
            requestProgramInfo();
        }
    }

    /**
     * Switching channel clears the programme and stops any running cast before the new channel is
     * requested. A transport failure closes the player, and an unsuccessful reply is ignored.
     */
    @Override
    public void onChannelSelected(ChannelInfo channelInfo, int selectedItem) {
        guideIndex = selectedItem;
        programInfo = null;
        if (castManager.isConnected()) {
            castManager.stopCasting();
        }

        HttpRequester.requestChannel(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                exitPlayer();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful() && response.body() instanceof Channel) {
                    channel = (Channel) response.body();
                    showTopInfo();
                    loadContent();
                    if (componentMode) {
                        // In component mode the channel guide is also requested; the callback
                        // passed here is this anonymous callback, not the activity.
                        HttpRequester.requestChannelGuide(this, channel.channelInfo.id, "");
                    }
                }
            }
        }, channelInfo.id, 1, 1, false);
    }

    /**
     * Selecting the media already playing does nothing. Otherwise pending requests are canceled,
     * the media is reloaded and, if a cast session is running, the new content is sent to it with
     * the channel preferred.
     */
    @Override
    public void onSelected(Object object) {
        if (object instanceof GeneralMediaInfo) {
            GeneralMediaInfo newMediaInfo = (GeneralMediaInfo) object;
            if (mediaInfo != null && newMediaInfo.id.equals(mediaInfo.id)) {
                return;
            }
            HttpRequester.cancelAllRequests();
            this.mediaInfo = newMediaInfo;
            this.loadContent();

            if (castManager.isSessionStarted()) {
                if (channel != null) {
                    castManager.setChannel(channel.channelInfo);
                } else {
                    castManager.setMediaInfo(mediaInfo);
                }
                castManager.startPlayback();
            }
        }
    }

    /**
     * Every result cancels pending requests. Request 2000 with result 2100 reloads the content: a
     * playlist through loadContent, otherwise by clearing all fragments and fetching the media
     * again. Request 6000 with result 3100 passes the returned URL on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        HttpRequester.cancelAllRequests();

        if (requestCode == 2000 && resultCode == 2100) {
            if (playlist != null) {
                this.loadContent();
            } else {
                clearFragments();
                progressBar.setVisibility(View.VISIBLE);
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                }
                InstanceInfo instanceInfo = instance.instanceInfo;
                boolean tvod = instanceInfo.tvod_enabled;
                boolean donation = instanceInfo.donation_enabled;
                HttpRequester.requestMedia(this, mediaInfo.collection, mediaInfo.id, 1, tvod, donation);
            }
        }

        if (requestCode == 6000 && resultCode == 3100) {
            String selectedUrl = data.getStringExtra("url");
            onUrlSelected(selectedUrl);
        }
    }

    /**
     * Back always goes through exitPlayer, so requests are canceled and the keyboard is hidden.
     */
    @Override
    public void onBackPressed() {
        exitPlayer();
    }

    /**
     * Stores the new orientation and applies the matching layout without recreating the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        updateSystemUi();
    }

    /**
     * Returns result code 3200 to the caller and closes the player.
     */
    @Override
    public void onCookiesCleanup() {
        this.setResult(3200);
        this.exitPlayer();
    }

    /**
     * Sets up the window, reads the extras, binds the views and starts loading. The window shows
     * over the lock screen, FLAG_SECURE blocks screenshots and capture on non-secure displays, and
     * the screen stays on during playback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getIntent().getExtras() != null) {
            mediaInfo = (GeneralMediaInfo) this.getIntent().getSerializableExtra("media_info");
            channel = (Channel) this.getIntent().getSerializableExtra("channel_info");
            channelId = getIntent().getStringExtra("channel_id");
            programInfo = (ProgramInfo) this.getIntent().getSerializableExtra("program_info");
            instance = (Instance) this.getIntent().getSerializableExtra("instance_info");
            user = (User) this.getIntent().getSerializableExtra("user_info");
            offline = this.getIntent().getBooleanExtra("offline", false);
            multiEpgEnabled = getIntent().getBooleanExtra("multiEpgEnabled", false);
            channelName = getIntent().getStringExtra("channel_name");
            componentMode = getIntent().getBooleanExtra("component", false);
        } else {
            this.exitPlayer();
        }

        castManager = CastController.getInstance();
        // The multi-EPG layout lacks the chat view and the info and chat buttons, so their setup
        // below runs only for the standard layout.
        if (multiEpgEnabled) {
            setContentView(R.layout.eitv_player_activity_multi_epg_layout);
        } else {
            setContentView(R.layout.eitv_player_activity_layout);
        }

        mainContainer = findViewById(R.id.eitv_player_media_main_container);
        defaultContainer = findViewById(R.id.eitv_player_media_default_container);
        tvodLockView = findViewById(R.id.eitv_player_tvod_lock);
        infoScrollView = findViewById(R.id.eitv_player_media_info_scrollview);
        errorText = findViewById(R.id.eitv_player_media_error_txt);
        swipeLayout = findViewById(R.id.eitv_player_media_info_swipe_layout);
        progressBar = findViewById(R.id.eitv_player_media_progress);
        additionalControls = findViewById(R.id.additional_controls_layout);
        fullscreenButton = findViewById(R.id.fullscreen_button);

        if (!multiEpgEnabled) {
            this.chatView = findViewById(R.id.eitv_player_chat);
            this.infoButton = findViewById(R.id.eitv_player_info_btn);
            this.chatButton = findViewById(R.id.eitv_player_chat_btn);

            // The info and chat buttons switch between the swipe info area and the chat panel, and
            // chat is hidden until an event shows it.
            if (infoButton != null) {
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        swipeLayout.setVisibility(View.VISIBLE);
                        chatView.setVisibility(View.GONE);
                    }
                });
            }

            if (chatButton != null) {
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chatView.setVisibility(View.VISIBLE);
                        swipeLayout.setVisibility(View.GONE);
                    }
                });
            }

            if (this.chatView != null) {
                this.chatView.setVisibility(View.GONE);
            }
            this.infoButton.setVisibility(View.GONE);
            this.chatButton.setVisibility(View.GONE);

        }

        // Opens the current media's web view URL in a separate web view. The button is visible
        // only for archives and pages.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String webViewPlayUrl = HttpRequester.getDefaultWebViewPlayUrl(mediaInfo.collection, mediaInfo.id);
                openWebView(webViewPlayUrl, instance);
            }
        });

        additionalControls.setVisibility(View.GONE);

        //Setup Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        backButton = findViewById(R.id.back_bt);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // applyColors reads instance.instanceInfo before its own null checks, so it runs only
        // when instance was set from the intent.
        if (instance != null) {
            applyColors();
        }

        tvodLockView.setVisibility(View.GONE);
        tvodLockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaInfo != null) {
                    openMediaSubscribe(mediaInfo, instance, user);
                }
            }
        });

        // The decor view's starting flags are saved as the portrait default that updateSystemUi
        // restores.
        decorView = this.getWindow().getDecorView();
        defaultSystemUiVisibility = decorView.getSystemUiVisibility();

        playerController = new StatisticsManager();

        errorText.setVisibility(View.GONE);

        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setRefreshing(true);
        }
        progressBar.setVisibility(View.VISIBLE);

        // The map must exist before any content callback adds lists to it.
        relatedFragments = new HashMap<>();

        //Load initial content based on offline status
        if (offline) {
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setEnabled(false);
            }
            mediaInfo.rating_perm = false;
            mediaInfo.app_download = false;
            removeFragments();
            GeneralMedia mediaData = new GeneralMedia();
            mediaData.info = mediaInfo;
            showMediaInfo(mediaData);

            String userId = CommonUtils.trimAtDash(user.userInfo.id);
            String mediaInfoId = CommonUtils.trimAtDash(mediaInfo.id);
            // Only audio and video play offline. Other types show just their info panel.
            switch (mediaInfo.type) {
                case "audio":
                case "video":
                    String mediaUri = String.format(Locale.getDefault(), "%s/%s/%s/%s/playlist.m3u8", userId, "downloads", mediaInfo.collection, mediaInfoId);
                    File localMediaFile = new File(getFilesDir(), mediaUri);
                    playUrl(localMediaFile.toString(), mediaInfo.thumb_url, mediaInfo.formats);
                    break;
            }
        } else {
            // A screen view is sent only for media. A tracker is requested only when the instance
            // has a non-empty tracking id.
            if (mediaInfo != null) {
                AnalyticsTrackerManager analyticsTrackerManager = AnalyticsTrackerManager.getInstance();
                analyticsTrackerManager.initialize(this.getApplicationContext());

                if (instance != null && instance.instanceInfo.ga_tracking_id != null && !instance.instanceInfo.ga_tracking_id.isEmpty()) {
                    analyticsTrackerManager.getTracker(instance.instanceInfo.ga_tracking_id);
                }
                analyticsTrackerManager.sendScreenView(mediaInfo.type, mediaInfo.id);
            }

            this.loadContent();
        }
    }

    /**
     * Releases views and references, resets statistics, removes all fragments and unregisters the
     * cast listener before the superclass runs. Cast errors at this point are logged.
     */
    @Override
    protected void onDestroy() {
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
        playerFragment = null;
        toolbar = null;
        decorView = null;
        instance = null;
        user = null;
        mediaInfo = null;
        channel = null;
        programInfo = null;
        playlist = null;
        epgFragment = null;
        backButton = null;
        mediaRouteButton = null;
        infoScrollView = null;
        swipeLayout = null;
        errorText = null;
        tvodLockView = null;
        defaultContainer = null;
        relatedFragments.clear();
        relatedFragments = null;
        this.clearFragments();

        try {
            CastContext castContext = CastContext.getSharedInstance(getApplicationContext());
            if (castContext != null) {
                castContext.removeCastStateListener(this);
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Canceled calls are ignored, so switching content does not close the player. Any other
     * failure of a request made with the activity as callback does close it.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        t.printStackTrace();
        if (!call.isCanceled()) {
            this.exitPlayer();
        }
    }

    /**
     * Opens the tapped download with the current instance and user.
     */
    @Override
    public void onItemClick(DownloadInfo info) {
        openDownload(info, instance, user);
    }

    @Override
    public void onItemLongClick(DownloadInfo info) {

    }

    /**
     * Clears the focused view when the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
    }

    /**
     * Handles every request made with the activity as callback. The checks are separate ifs on the
     * body type, so each body runs only its own branch.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof GeneralMedia) {
                GeneralMedia media = (GeneralMedia) response.body();
                // A media reply is kept for the parental check and replaces mediaInfo with the
                // server's copy. The panels are rebuilt before playback starts.
                this.commentableMedia = media;
                this.mediaInfo = this.commentableMedia.info;
                this.setRefreshing(false);
                showMedia(media);
                playMedia();
            }

            // A channel reply shows the channel header and asks for its guide. The ChannelGuide
            // branch below then chooses the programme or live playback.
            if (response.body() instanceof Channel) {
                this.channel = (Channel) response.body();
                showTopInfo();
                HttpRequester.requestChannelGuide(this, channel.channelInfo.id, "");
            }

            // A guide list adds the multi-EPG list outside component mode and then loads a
            // starting channel.
            if (response.body() instanceof Guide) {
                final Guide selectedGuide = (Guide) response.body();
                this.guide = selectedGuide;
                if (!this.guide.list.isEmpty() && !componentMode) {
                    MultiEpgFragment multiEpgFragment = new MultiEpgFragment();
                    multiEpgFragment.onInstanceUpdated(this.instance);
                    multiEpgFragment.setUser(user);
                    multiEpgFragment.setGuide(selectedGuide);
                    multiEpgFragment.setListener(this);
                    addFragment(R.id.eitv_player_multi_epg_container, multiEpgFragment);
                    this.setRefreshing(false);
                }
                if (multiEpgEnabled && !selectedGuide.list.isEmpty()) {
                    // The starting channel is the guide entry whose id equals channelName. If
                    // there is no match or no name, it falls back to index 0. An empty guide
                    // list loads no channel.
                    guideIndex = 0;
                    if (channelName != null) {
                        for (int i = 0; i < selectedGuide.list.size(); i++) {
                            if (channelName.equals(selectedGuide.list.get(i).id)) {
                                guideIndex = i;
                                break;
                            }
                        }
                    }

                    // The starting channel's reply runs loadContent. Failures and non-channel
                    // replies are dropped, so the player keeps waiting.
                    ChannelInfo info = this.guide.list.get(guideIndex);
                    HttpRequester.requestChannel(new Callback() {
                        @Override
                        public void onFailure(Call call, Throwable t) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (response.body() instanceof Channel) {
                                channel = (Channel) response.body();
                                showTopInfo();
                                loadContent();
                                if (componentMode) {
                                    HttpRequester.requestChannelGuide(this, channel.channelInfo.id, "");
                                }
                            }
                        }
                    }, info.id, 1, 1, false);
                }
            }

            // Looks for the programme airing now, with strict bounds, and keeps the last match.
            // With programmes from 10:00 to 11:00 and from 11:00 to 12:00, exactly 11:00 matches
            // neither, so the channel plays live.
            if (response.body() instanceof ChannelGuide) {
                ChannelGuide channelGuide = (ChannelGuide) response.body();
                Date c = new Date();
                this.programInfo = null;
                for (ProgramInfo info : channelGuide.programs) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date start = format.parse(info.start);
                        Date end = format.parse(info.end);
                        if (start.before(c) && end.after(c)) {
                            programInfo = info;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                // With no airing programme, the single EPG shows the guide and the live stream is
                // requested through a signed link. Otherwise the programme itself is fetched.
                if (programInfo == null) {
                    if (!multiEpgEnabled) {
                        showEpg(channelGuide);
                    }
                    requestSignedLinkForChannel();
                    this.setRefreshing(false);
                } else {
                    HttpRequester.requestProgram(this, channel.channelInfo.id, programInfo.id, 1);
                }
            }

            // A programme reply replaces programInfo with the full info. Its panels are shown
            // unless multi-EPG is on outside component mode. An airing programme plays live
            // through a signed link, and any other plays from its recorded URL.
            if (response.body() instanceof Program) {
                Program programResponse = (Program) response.body();
                this.programInfo = programResponse.info;

                if (!multiEpgEnabled || componentMode) {
                    showProgram(programResponse);
                }
                if (isProgramLive(programResponse)) {
                    requestSignedLinkForChannel();
                } else {
                    playChannelProgram();
                }
                this.setRefreshing(false);
            }

            // A quiz becomes the current media, its panels and web view are shown, and the quiz
            // screen is opened on top.
            if (response.body() instanceof QuizMedia) {
                QuizMedia quizMedia = (QuizMedia) response.body();
                this.mediaInfo = quizMedia.quiz;
                GeneralMedia mediaData = new GeneralMedia();
                mediaData.info = quizMedia.quiz;
                showMedia(mediaData);
                String webViewPlayUrl = HttpRequester.getDefaultWebViewPlayUrl(this.mediaInfo.collection, mediaInfo.id);
                playWebView(webViewPlayUrl);
                this.setRefreshing(false);
                openQuiz(instance, user, quizMedia.quiz.id, null, null, false);
            }

            // A page reply becomes mediaInfo and is played by type, which also applies the
            // parental and TVOD checks.
            if (response.body() instanceof PageMedia) {
                this.mediaInfo = (PageMedia) response.body();

                this.playMedia();
                this.setRefreshing(false);
            }

            // A playlist reply makes its initial media current and reloads, which requests that
            // media.
            if (response.body() instanceof Playlist) {
                this.playlist = (Playlist) response.body();

                this.mediaInfo = playlist.initial_media;

                this.loadContent();
            }

            // For media, an event plays as live, and realtime media use the web view with the
            // signed URL. For a channel, an embed whose URL lacks "m3u8" plays the channel's web
            // view URL instead of the signed one, and every other case plays the signed URL
            // natively.
            if (response.body() instanceof SignedLink) {
                awaitingSignedLink = false;
                SignedLink signedLink = (SignedLink) response.body();

                if (mediaInfo != null) {
                    liveStream = this.mediaInfo.type.equals("event");

                    if (!mediaInfo.realtime) {
                        playUrl(signedLink.url, mediaInfo.thumb_url, mediaInfo.formats);
                    } else {
                        playWebView(signedLink.url);
                    }
                } else if (channel != null) {
                    ChannelInfo channelInfo = channel.channelInfo;
                    liveStream = channelInfo.live_linear;
                    if (channelInfo.live_stream_type != null) {
                        if (channelInfo.live_stream_type.equals("embed")) {
                            boolean isHls = signedLink.url.contains("m3u8");
                            if (!isHls) {
                                String webViewPlayUrl = HttpRequester.getDefaultWebViewPlayUrl(channelInfo.collection, channelInfo.id);
                                playWebView(webViewPlayUrl);
                            } else {
                                playUrl(signedLink.url, channelInfo.thumb_url, null);
                            }
                        } else {
                            playUrl(signedLink.url, channelInfo.thumb_url, null);
                        }
                    } else {
                        playUrl(signedLink.url, channelInfo.thumb_url, null);
                    }
                }
            }

        } else {
            // An unsuccessful answer to a pending signed link request is ignored
            if (awaitingSignedLink) {
                awaitingSignedLink = false;
            } else {
                this.exitPlayer();
            }
        }
    }

    /**
     * Any trim level clears the image cache.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.d("MAIN", "onTrimMemory: level: " + level);
        CacheClearTask.clearCache();
    }

    /**
     * Reapplies the UI flags whenever window focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateSystemUi();
    }

    /**
     * Code 0 opens the channel picker, 1 loads the previous channel and 2 the next. Other values
     * do nothing.
     */
    @Override
    public void onProgressChanged(int progress) {
        Log.d("EPGNavigation", "BUTTON CLICKED: " + progress);
        switch (progress) {

            case 0:
                showChannelPicker();
                break;

            case 1:
                showPreviousChannel();
                break;

            case 2:
                showNextChannel();
                break;

        }
    }

    /**
     * Cancelling the PIN leaves the player through the back path.
     */
    @Override
    public void onPinCancelled() {
        onBackPressed();
    }

    /**
     * Mirrors onMediaInfoLoaded, except that a null media asks the playlist list to select its
     * previous item.
     */
    @Override
    public void onMediaInfoUpdated(GeneralMediaInfo mediaInfo) {
        if (this.playerFragment != null) {
            this.playerFragment.stop();
        }
        HttpRequester.cancelAllRequests();
        if (mediaInfo != null) {
            this.mediaInfo = mediaInfo;
            this.loadContent();
        } else {
            if (this.playlist != null) {
                MediaListFragment listFragment = relatedFragments.get(this.playlist.playlistInfo.id);
                listFragment.selectPreviousWhenReady();
            }
        }
    }

    /**
     * Returns the chosen URL to the caller in a "url" extra with result code 3100 and closes the
     * player.
     */
    @Override
    public void onUrlSelected(String url) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        setResult(3100, intent);
        exitPlayer();
    }
}
