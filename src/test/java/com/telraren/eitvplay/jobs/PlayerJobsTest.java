/*
 * Runs Robolectric end-to-end tests of the main player screen: media items, live channels, guide
 * programmes, events, the web-view player, the settings menus, the two programme guides, the live
 * chat, comments and votes, and the info panel. reset() clears the session before each test.
 * start() signs in through AppScreen, and play() opens EitvPlayerActivity through MainActivity as
 * the app's screens do. The URI that ExoPlayer has loaded, read by stream(), proves which
 * playlist, quality or programme is playing. Counters and comments are checked again against the
 * server through HttpRequester once the screen has changed.
 */
package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.ChannelGuide;
import com.telraren.eitvcloudapi.model.Comment;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Program;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.html.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private MainActivity main;
    /**
     * Set by start(); null for a guest. It is passed to every play call, as the app passes its
     * signed-in user.
     */
    private User user;

    @Before
    public void reset() throws Exception {
        // Starts the server before any request, and clears cookies so that a test never inherits
        // another test's session.
        Host.server();
        HttpRequester.cleanCookies();
    }

    private void start(String email) throws Exception {
        main = AppScreen.start(email);
        // Fetched once, after the sign-in, so that the play helpers can pass the same user model
        // the app would.
        user = email == null ? null : (User) call(HttpRequester::requestUser).body();
    }

    private static Instance instance() {
        return EitvApplication.getInstance().getCurrentInstance();
    }

    /** Starts the player the way the app's screens do (BaseActivity.play*) and returns it. */
    private EitvPlayerActivity play(Consumer<MainActivity> how) throws Exception {
        how.accept(main);
        // !isFinishing skips a player that is closing from an earlier step, such as the one left
        // by back press in the event test.
        return (EitvPlayerActivity) Host.follow(main, a -> a instanceof EitvPlayerActivity && !a.isFinishing(), 10000);
    }

    private EitvPlayerActivity playMedia(String key) throws Exception {
        // The media is fetched fresh from the server so that the model carries every field the
        // player reads.
        return play(m -> m.playMedia(media(key), instance(), user));
    }

    private static GeneralMediaInfo media(String key) {
        return mediaWithComments(key).info;
    }

    private static GeneralMedia mediaWithComments(String key) {
        // The key is collection/id; for example, "videos/1" gives collection videos and id 1. A
        // key without a slash cannot be split into two parts.
        return (GeneralMedia) body(c -> HttpRequester.requestMedia(c, key.split("/")[0], key.split("/")[1], 1, true, true));
    }

    private static ProgramInfo firstProgramme(LocalDate day) throws Exception {
        // Guide of channel 1 for that day; LocalDate.toString gives the ISO yyyy-MM-dd form.
        return ((ChannelGuide) call(c -> HttpRequester.requestChannelGuide(c, "1", day.toString())).body()).programs.get(0);
    }

    /** Runs until the player has loaded this HLS stream (its playlist and segments) and is buffering or playing. */
    private static void plays(Activity a, String stream) throws Exception {
        // Substring match, so a bare path also matches a URI that carries a query such as
        // ?format=auto.
        Host.follow(a, x -> stream(x) != null && stream(x).contains(stream), 20000);
    }

    private static String stream(Activity a) {
        Player p = player(a.getWindow().getDecorView());
        boolean loaded = p != null && p.getCurrentManifest() != null
                && (p.getPlaybackState() == Player.STATE_READY || p.getPlaybackState() == Player.STATE_BUFFERING && p.getBufferedPosition() > 0);
        // Loaded means a manifest is present and the player is ready, or buffering with data
        // already held. Until then the method returns null, so waits on a URI do not pass while
        // the playlist is still being fetched.
        return loaded ? p.getCurrentMediaItem().playbackProperties.uri.toString() : null;
    }

    /**
     * Depth-first search for the first PlayerView that has a player attached; returns null when
     * none does.
     */
    static Player player(View v) {
        if (v instanceof PlayerView && ((PlayerView) v).getPlayer() != null) return ((PlayerView) v).getPlayer();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Player p = player(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /** Taps the player's control with this id and returns the window (menu or dialog) it opens. */
    private static View opens(Activity a, int control) throws Exception {
        // Robolectric tracks open windows in WindowManagerGlobal's private mViews list, read here
        // by reflection. Each menu or dialog adds a view to it, so growth of the list shows that a
        // new window opened.
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        int before = windows.size();
        ((PlayerView) a.findViewById(R.id.media_player_video_view)).showController();
        View button = a.findViewById(control);
        click(button);
        Host.follow(a, x -> windows.size() > before, 5000);
        // The window just opened is the last one added to the list.
        return windows.get(windows.size() - 1);
    }

    /** The first shown view with this id under root. */
    private static View shown(View root, int id) {
        // A hidden view hides its whole subtree, so the search stops there. This is why a hidden
        // send button reads as null.
        if (!root.isShown()) return null;
        if (root.getId() == id) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the shown comment box under root and taps send. */
    private static void send(View root, String text) {
        ((EditText) shown(root, R.id.send_comment_edit_text)).setText(text);
        shown(root, R.id.send_comment_send_btn).performClick();
    }

    /** The view of the comment with this text. */
    private static View comment(View root, String text) {
        View v = find(root, text);
        while (v.getId() != R.id.comment_main_layout) v = (View) v.getParent();
        return v;
    }

    private static Comment.CommentInfo serverComment(String key, String text) {
        // Re-fetches the media on each call; returns null once no comment has that text, which the
        // delete test relies on.
        for (Comment.CommentInfo c : mediaWithComments(key).comments) if (c.content.equals(text)) return c;
        return null;
    }

    private static String count(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playsAMediaItem() throws Exception {
        start("maria@exemplo.com.br");
        EitvPlayerActivity player = playMedia("videos/1");
        plays(player, "videos/1/playlist.m3u8");
        assertTrue(shows(player, "INTRODUÇÃO AO EVANGELHO DE JOÃO"));
    }

    @Test
    public void playsALiveChannelThroughItsSignedLink() throws Exception {
        start(null);
        Channel channel = (Channel) call(c -> HttpRequester.requestChannel(c, "1", 1, 1, false)).body();
        EitvPlayerActivity player = play(m -> m.playChannel(channel, instance(), user));
        plays(player, "channels/1/playlist.m3u8");
        assertTrue(shows(player, "TV Foco"));
    }

    @Test
    public void playsAProgrammeFromTheGuide() throws Exception {
        start(null);
        // Yesterday in UTC is already past, so the programme plays as a recording with its id in
        // the program query.
        ProgramInfo programme = firstProgramme(LocalDate.now(ZoneOffset.UTC).minusDays(1));
        EitvPlayerActivity player = play(m -> m.playProgram(programme, instance(), user));
        plays(player, "channels/1/playlist.m3u8?program=" + programme.id);
        assertTrue(shows(player, "BOM DIA COM A PALAVRA"));
    }

    @Test
    public void theProgrammeOnAirPlaysLiveOnADeviceOutsideUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Sets a zone outside UTC for this test; the finally block restores it so that later tests
        // run in the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            start(null);
            ProgramInfo now = onAir("3");
            EitvPlayerActivity player = play(m -> m.playProgram(now, instance(), user));
            plays(player, "channels/3/playlist.m3u8");
            // The programme on air must play as the live stream, with no program= query, even
            // though the device clock is not in UTC.
            assertFalse(stream(player).contains("program="));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aMediaItemTheServerDoesNotKnowClosesThePlayer() throws Exception {
        start(null);
        // No media 99 exists on the server, so the player that opens must finish by itself.
        main.playMediaById("99", "videos", "video", instance(), null);
        Host.follow(main, a -> a instanceof EitvPlayerActivity && a.isFinishing(), 15000);
    }

    @Test
    public void aProgrammeNotYetOnAirShowsThePlaybackError() throws Exception {
        start(null);
        // The first programme two days ahead in UTC has not aired yet, so playing it must end in
        // the generic error message.
        ProgramInfo programme = firstProgramme(LocalDate.now(ZoneOffset.UTC).plusDays(2));
        EitvPlayerActivity player = play(m -> m.playProgram(programme, instance(), user));
        until(player, "Ocorreu um erro. Tente novamente mais tarde.");
    }

    @Test
    public void qualitySpeedSubtitleAndAudioTrackMenusOpenAndApply() throws Exception {
        start("maria@exemplo.com.br");
        EitvPlayerActivity player = playMedia("videos/1");
        // The default choice shows up as format=auto in the stream's query.
        plays(player, "videos/1/playlist.m3u8?format=auto");
        View quality = opens(player, R.id.settings_button);
        assertTrue(texts(quality).containsAll(List.of("auto", "360p", "720p")));
        tap(quality, "720p");
        // Choosing 720p reloads the stream with format=720p.
        plays(player, "videos/1/playlist.m3u8?format=720p");
        View speed = opens(player, R.id.swap_media_acceleration);
        assertTrue(texts(speed).containsAll(List.of("0.25", "Normal", "1.25")));
        tap(speed, "0.5");
        // The chosen speed must reach the player's playback parameters exactly.
        assertEquals(0.5f, player(player.getWindow().getDecorView()).getPlaybackParameters().speed, 0);
        // The caption button is waited for because it is not visible from the start.
        Host.follow(player, a -> a.findViewById(R.id.caption_button).getVisibility() == View.VISIBLE, 10000);
        assertTrue(texts(opens(player, R.id.caption_button)).containsAll(List.of("Desativadas", "Português", "English")));
        assertTrue(texts(opens(player, R.id.language_button)).contains("Selecionar faixas"));
    }

    @Test
    public void webViewPlayerLoadsThePlayPageWithTheSessionAndOpensItFullScreen() throws Exception {
        start("maria@exemplo.com.br");
        // pages/1 plays in a WebView instead of ExoPlayer.
        EitvPlayerActivity player = playMedia("pages/1");
        Host.follow(player, a -> shown(a.getWindow().getDecorView(), R.id.webview_player_webview) != null, 10000);
        WebView web = player.findViewById(R.id.webview_player_webview);
        String page = Host.server().baseUrl() + "pages/1/play";
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The session cookies are sent as the Cookie header, so the page loads signed in.
        assertEquals(HttpRequester.getCookies(), shadowOf(web).getLastAdditionalHttpHeaders().get("Cookie"));
        click(player.findViewById(R.id.fullscreen_button));
        Intent full = shadowOf(player).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), full.getComponent().getClassName());
        // Fullscreen opens WebViewActivity with the same play address.
        assertEquals(page, full.getStringExtra("url"));
    }

    @Test
    public void guidePicksADayAndPlaysAProgrammeOnItsOwnChannelThenALogoPlaysThatChannelLive() throws Exception {
        start("maria@exemplo.com.br");
        EitvPlayerActivity player = play(m -> m.playMultiEpg(instance(), user));
        plays(player, "channels/1/playlist.m3u8");
        View guide = player.findViewById(R.id.eitv_player_multi_epg_container);
        Host.follow(player, a -> texts(guide).containsAll(List.of("Guia de programação", "Bom dia com a Palavra", "Perguntas e respostas", "Estudo em grupo")), 10000);
        // The view for today's row is kept, so the wait below can tell when the guide has redrawn
        // for another day.
        View today = find(guide, "Estudo em grupo");
        // The device's local date is used here, because the date picker works in the device's
        // calendar.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        click(guide.findViewById(R.id.multi_epg_calendar_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, hence the minus one.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // A different view carrying the same text means the guide has been rebuilt for yesterday.
        Host.follow(player, a -> { View v = find(guide, "Estudo em grupo"); return v != null && v != today; }, 10000);
        find(guide, "Estudo em grupo").performClick();
        // Yesterday's programme on channel 3 plays as a recording of its own channel, with a
        // program query.
        plays(player, "channels/3/playlist.m3u8?program=");
        // Tapping the channel logo switches to that channel live, with no program query.
        click(guide.findViewById(R.id.multi_epg_channel_image));
        Host.follow(player, a -> stream(a) != null && stream(a).contains("channels/1/playlist.m3u8") && !stream(a).contains("program="), 20000);
    }

    @Test
    public void guideOnAirProgrammeOfAnotherRowPlaysThatChannelLiveAndCountsItsViews() throws Exception {
        start(null);
        int views = onAir("3").views;
        EitvPlayerActivity player = play(m -> m.playMultiEpg(instance(), user));
        plays(player, "channels/1/playlist.m3u8");
        View guide = player.findViewById(R.id.eitv_player_multi_epg_container);
        Host.follow(player, a -> find(guide, "Estudo em grupo") != null, 10000);
        ViewGroup line = (ViewGroup) find(guide, "Estudo em grupo").getParent();
        // Turns the time of day into a pixel offset along the row, whose width spans 24 hours. For
        // example, at 06:00 on a 4800-px row, now is 0.25 × 4800 = 1200.
        double now = (System.currentTimeMillis() - LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) / 86400000.0 * line.getLayoutParams().width;
        View onAir = null;
        for (int i = 0; i < line.getChildCount(); i++) {
            FrameLayout.LayoutParams cell = (FrameLayout.LayoutParams) line.getChildAt(i).getLayoutParams();
            // The cell whose left margin and width contain that offset is the one on air; if cells
            // overlapped, the last match would win.
            if (cell.leftMargin <= now && now < cell.leftMargin + cell.width) onAir = line.getChildAt(i);
        }
        // Channel 3's name is absent before the tap, so its appearance afterwards shows the
        // switch.
        assertFalse(shows(player, "Rádio Foco"));
        click(onAir);
        // Success needs three things together: the live stream of channel 3, its name on screen,
        // and the on-air programme's view count on the server rising above the baseline.
        Host.follow(player, a -> stream(a) != null && stream(a).contains("channels/3/playlist.m3u8") && !stream(a).contains("program=")
                && shows(a, "Rádio Foco") && onAir("3").views > views, 20000);
    }

    @Test
    public void channelGuideInThePlayerPlaysATappedProgramme() throws Exception {
        start(null);
        ProgramInfo yesterday = firstProgramme(LocalDate.now(ZoneOffset.UTC).minusDays(1));
        EitvPlayerActivity player = play(m -> m.playProgram(yesterday, instance(), user));
        plays(player, "program=" + yesterday.id);
        View epg = player.findViewById(R.id.eitv_player_epg_container);
        // The row label is the start time, two spaces, then the title.
        Host.follow(player, a -> texts(epg).contains("00:00  Bom dia com a Palavra"), 10000);
        find(epg, "00:00  Bom dia com a Palavra").performClick();
        // Read in UTC, as the guide request uses UTC days.
        String today = firstProgramme(LocalDate.now(ZoneOffset.UTC)).id;
        // Today's first programme may still be airing or may already be over, so either the live
        // URI or one carrying its id is accepted.
        Host.follow(player, a -> stream(a) != null && stream(a).contains("channels/1/playlist.m3u8")
                && (stream(a).contains("program=" + today) || !stream(a).contains("program=")), 20000);
    }

    @Test
    public void eventStatusShowsTheEndOrACountdownToTheStart() throws Exception {
        start(null);
        EitvPlayerActivity ended = playMedia("events/3");
        until(ended, "Este evento já terminou");
        // Back closes the ended event before the next player opens.
        ended.onBackPressed();
        EitvPlayerActivity soon = playMedia("events/4");
        TextView status = soon.findViewById(R.id.event_status_text);
        // The countdown is shown as HH:MM:SS on a second line under the label.
        Host.follow(soon, a -> status.getText().toString().matches("O evento começa em\n\\d\\d:\\d\\d:\\d\\d"), 5000);
        String first = status.getText().toString();
        // The text must change within the limit, which shows that the countdown is ticking.
        Host.follow(soon, a -> !status.getText().toString().equals(first), 3000);
    }

    @Test
    public void chatMessageSentInALiveEventComesBackIntoTheChat() throws Exception {
        start("maria@exemplo.com.br");
        EitvPlayerActivity player = playMedia("events/1");
        plays(player, "events/1/playlist.m3u8");
        // An event player offers both the info and the chat buttons.
        assertTrue(player.findViewById(R.id.eitv_player_info_btn).isShown() && player.findViewById(R.id.eitv_player_chat_btn).isShown());
        click(player.findViewById(R.id.eitv_player_chat_btn));
        View chat = player.findViewById(R.id.eitv_player_chat);
        assertTrue(chat.isShown());
        // Waits until FayeManager has logged the event's chat path, so the message is sent only
        // after the chat connection is set up.
        Host.follow(player, a -> ShadowLog.getLogsForTag("FayeManager").stream().anyMatch(l -> l.msg.endsWith("/events/1/chats")), 10000);
        String text = "Amém! " + System.nanoTime();
        send(chat, text);
        // Each chat line shows the sender's name followed by the text.
        Host.follow(player, a -> texts(chat).contains("Maria Silva " + text), 10000);
    }

    @Test
    public void postReplyToAndDeleteAComment() throws Exception {
        start("maria@exemplo.com.br");
        EitvPlayerActivity player = playMedia("videos/1");
        View comments = player.findViewById(R.id.eitv_player_media_comments_container);
        Host.follow(player, a -> texts(comments).contains("Aula excelente, muito edificante!"), 10000);
        // nanoTime keeps both texts unique, so repeated runs on the same server do not collide.
        String text = "Ótima aula " + System.nanoTime(), reply = "Obrigada! " + System.nanoTime();
        send(comments, text);
        Host.follow(player, a -> texts(comments).contains(text), 10000);
        View mine = comment(comments, text);
        // The reply icon opens a reply box inside this comment, so send() is scoped to it.
        click(mine.findViewById(R.id.comment_reply_image));
        send(mine, reply);
        Host.follow(player, a -> texts(mine).contains(reply), 10000);
        // The server must count the reply as this comment's one child.
        assertEquals(1, serverComment("videos/1", text).num_children);
        // The delete button shows for the user's own comment.
        assertTrue(mine.findViewById(R.id.comment_delete_btn).isShown());
        click(mine.findViewById(R.id.comment_delete_btn));
        untilDialog(player, "Deseja excluir este comentário?");
        tapDialog("Sim");
        Host.follow(player, a -> !texts(comments).contains(text), 10000);
        // Gone from the server, not just from the list.
        assertNull(serverComment("videos/1", text));
    }

    @Test
    public void olderCommentsLoadOnceAPostedCommentFillsMoreThanOnePage() throws Exception {
        start("maria@exemplo.com.br");
        for (int i = 1; i <= 6; i++) {
            String text = "Comentário " + i;
            // The comments are posted straight to the server before the player opens, so they are
            // already there when it loads.
            call(c -> HttpRequester.commentMedia(c, "audios", "1", text, ""));
        }
        EitvPlayerActivity player = playMedia("audios/1");
        View comments = player.findViewById(R.id.eitv_player_media_comments_container);
        Host.follow(player, a -> texts(comments).contains("Comentário 1"), 10000);
        // With six comments the list fits a single page, so there is no load-more button yet.
        assertNull(shown(comments, R.id.media_comments_load_more_btn));
        send(comments, "Comentário 7");
        Host.follow(player, a -> texts(comments).contains("Comentário 7") && shown(comments, R.id.media_comments_load_more_btn) != null, 10000);
        // The seventh comment pushes the oldest one off the first page.
        assertFalse(texts(comments).contains("Comentário 1"));
        click(shown(comments, R.id.media_comments_load_more_btn));
        Host.follow(player, a -> texts(comments).contains("Comentário 1"), 10000);
    }

    @Test
    public void anEmptyCommentCannotBeSent() throws Exception {
        start("maria@exemplo.com.br");
        EitvPlayerActivity player = playMedia("videos/1");
        View comments = player.findViewById(R.id.eitv_player_media_comments_container);
        Host.follow(player, a -> shown(comments, R.id.send_comment_edit_text) != null, 10000);
        EditText box = (EditText) shown(comments, R.id.send_comment_edit_text);
        box.setText("a");
        assertNotNull(shown(comments, R.id.send_comment_send_btn));
        box.setText("");
        // With the box empty the send button is hidden, and shown() returns null for it.
        assertNull(shown(comments, R.id.send_comment_send_btn));
    }

    @Test
    public void likeAndDislikeAMediaItemRecordTheVote() throws Exception {
        start("maria@exemplo.com.br");
        // Counts from before the votes are the baseline for every check below.
        GeneralMediaInfo before = media("audios/1");
        EitvPlayerActivity player = playMedia("audios/1");
        View info = player.findViewById(R.id.eitv_player_media_info_container);
        Host.follow(player, a -> shown(info, R.id.media_likes_up) != null, 10000);
        click(info.findViewById(R.id.media_likes_up));
        Host.follow(player, a -> count(info, R.id.media_likes_up_count).equals(String.valueOf(before.likes + 1)), 10000);
        assertEquals(before.likes + 1, media("audios/1").likes);
        // Voting down after voting up moves the vote: dislikes rise by one and likes return to the
        // baseline.
        click(info.findViewById(R.id.media_likes_down));
        Host.follow(player, a -> count(info, R.id.media_likes_down_count).equals(String.valueOf(before.deslikes + 1)), 10000);
        assertEquals(before.likes, media("audios/1").likes);
        // A second down tap takes the vote back, returning dislikes to the baseline.
        click(info.findViewById(R.id.media_likes_down));
        Host.follow(player, a -> count(info, R.id.media_likes_down_count).equals(String.valueOf(before.deslikes)), 10000);
        assertEquals(before.deslikes, media("audios/1").deslikes);
    }

    @Test
    public void aVoteOnAProgrammeIsRecordedForTheProgramme() throws Exception {
        start("maria@exemplo.com.br");
        // Each programme-vote test uses a different day, two days back here and three in the next,
        // so their votes never land on the same programme.
        ProgramInfo programme = firstProgramme(LocalDate.now(ZoneOffset.UTC).minusDays(2));
        EitvPlayerActivity player = play(m -> m.playProgram(programme, instance(), user));
        View info = player.findViewById(R.id.eitv_player_media_info_container);
        Host.follow(player, a -> shown(info, R.id.media_likes_up) != null, 10000);
        click(info.findViewById(R.id.media_likes_up));
        Host.follow(player, a -> count(info, R.id.media_likes_up_count).equals("1"), 10000);
        // Read back through the programme request, so the vote is recorded against the programme
        // itself.
        assertEquals(1, ((Program) call(c -> HttpRequester.requestProgram(c, "1", programme.id, 1)).body()).info.likes);
    }

    @Test
    public void aVoteOnAProgrammeCanBeTakenBackWithASecondTap() throws Exception {
        start("maria@exemplo.com.br");
        ProgramInfo programme = firstProgramme(LocalDate.now(ZoneOffset.UTC).minusDays(3));
        EitvPlayerActivity player = play(m -> m.playProgram(programme, instance(), user));
        View info = player.findViewById(R.id.eitv_player_media_info_container);
        Host.follow(player, a -> shown(info, R.id.media_likes_up) != null, 10000);
        click(info.findViewById(R.id.media_likes_up));
        Host.follow(player, a -> count(info, R.id.media_likes_up_count).equals("1"), 10000);
        click(info.findViewById(R.id.media_likes_up));
        Host.follow(player, a -> count(info, R.id.media_likes_up_count).equals("0"), 10000);
        assertEquals(0, ((Program) call(c -> HttpRequester.requestProgram(c, "1", programme.id, 1)).body()).info.likes);
    }

    @Test
    public void aVoteOnACommentIsRecordedForTheComment() throws Exception {
        start("maria@exemplo.com.br");
        EitvPlayerActivity player = playMedia("videos/1");
        View comments = player.findViewById(R.id.eitv_player_media_comments_container);
        Host.follow(player, a -> texts(comments).contains("Aula excelente, muito edificante!"), 10000);
        View first = comment(comments, "Aula excelente, muito edificante!");
        // Baseline read from the server before the tap, so the expected count does not depend on
        // earlier runs.
        int likes = serverComment("videos/1", "Aula excelente, muito edificante!").likes;
        click(first.findViewById(R.id.media_likes_up));
        Host.follow(player, a -> count(first, R.id.media_likes_up_count).equals(String.valueOf(likes + 1)), 10000);
        assertEquals(likes + 1, serverComment("videos/1", "Aula excelente, muito edificante!").likes);
    }

    @Test
    public void infoPanelExpandsToDetailsAndCustomFieldsAndHandsLinksBack() throws Exception {
        start(null);
        EitvPlayerActivity player = playMedia("videos/1");
        View info = player.findViewById(R.id.eitv_player_media_info_container);
        Host.follow(player, a -> texts(info).containsAll(List.of("INTRODUÇÃO AO EVANGELHO DE JOÃO", "3 dias")), 10000);
        // While the panel is collapsed, the description is not shown.
        assertFalse(texts(info).contains("Primeira aula da série sobre o Evangelho de João."));
        // Tapping the title expands the panel to the description and the custom fields.
        tap(info, "INTRODUÇÃO AO EVANGELHO DE JOÃO");
        Host.follow(player, a -> texts(info).containsAll(List.of("Primeira aula da série sobre o Evangelho de João.", "Professor: Pr. Carlos Mendes")), 10000);
        WebView html = first(info, WebView.class);
        // The description is rendered as HTML in a WebView, so its markup is kept.
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<i>Evangelho de João</i>"));
        // Acts as a tap on a link inside the description: the player finishes with result code
        // 3100 and passes the link back in the url extra.
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "/videos/2");
        assertTrue(player.isFinishing());
        assertEquals(3100, shadowOf(player).getResultCode());
        assertEquals("/videos/2", shadowOf(player).getResultIntent().getStringExtra("url"));
    }
}
