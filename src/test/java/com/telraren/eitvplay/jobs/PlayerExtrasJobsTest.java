/*
 * Robolectric tests of the media players: related-content lists, playlists and subchannels,
 * parental PIN, rental lock, concurrent-session limit, donation, Cast, view tracking and offline
 * download. Each test starts the app from its launcher through main, signed in as an existing
 * account, a fresh social-login account from newUser, or a guest, then starts a player as the
 * app's lists would and waits on its views. Playback advances only as the main looper's clock is
 * moved, so watch steps that clock while until only polls. playing and player search the window
 * for the ExoPlayer instance, and started consumes the intents the player fires so each target can
 * be checked in order.
 */
package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.SubChannel;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.download.DownloadManager2;
import com.telraren.eitvplay.player.EitvPlayerActivity;
import com.telraren.eitvplay.player.SubChannelPlayerActivity;
import com.telraren.eitvplay.userinterface.activities.QuizActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Predicate;


import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasJobsTest {
    private static final String MARIA = "maria@exemplo.com.br";

    @Test
    public void channelPlayerListsRelatedContentThatOpens() throws Exception {
        MainActivity main = main(MARIA);
        Channel channel = (Channel) call(c -> HttpRequester.requestChannel(c, "1", 1, 1, false)).body();
        main.playChannel(channel, instance(), user());
        // Waits up to 20 s for a channel player that shows all four related sections.
        Activity player = Host.follow(main, a -> a instanceof EitvPlayerActivity && shows(a, "Vídeos relacionados") && shows(a, "Questionários")
                && shows(a, "Aulas") && shows(a, "Podcasts"), 20000);
        tap(player, "O Sermão do Monte");
        // A related video opens another player for media id 2; started consumes each intent, so
        // the next check sees the following launch.
        assertEquals("2", ((GeneralMediaInfo) started(player, EitvPlayerActivity.class).getSerializableExtra("media_info")).id);
        tap(player, "Revisão da lição 1");
        assertEquals("1", started(player, QuizActivity.class).getStringExtra("quiz_id"));
        tap(player, "Hinos da harpa — seleção");
        // An audio item opens the same player class with media from the "audios" collection.
        assertEquals("audios", ((GeneralMediaInfo) started(player, EitvPlayerActivity.class).getSerializableExtra("media_info")).collection);
    }

    @Test
    public void channelPlayerListsPageOnAndDropAPageThatComesAfterThePlayerCloses() throws Exception {
        MainActivity main = main(MARIA);
        main.playChannel((Channel) call(c -> HttpRequester.requestChannel(c, "1", 1, 1, false)).body(), instance(), user());
        // The player is rebuilt from the intent main fired, so the test holds its controller and
        // can destroy it at a moment of its choosing.
        ActivityController<EitvPlayerActivity> screen = Robolectric.buildActivity(EitvPlayerActivity.class, started(main, EitvPlayerActivity.class)).setup();
        Activity player = screen.get();
        until(player, a -> shows(a, "Aulas") && shows(a, "Vídeos relacionados"));
        View lessons = list(player, "Aulas");
        tap(lessons, "Clipe: Grande é o Senhor");
        // The lesson tap starts another player; that intent is consumed before the next page of
        // lessons loads.
        started(player, EitvPlayerActivity.class);
        // "Sobre a escola bíblica" only shows once the lessons list has loaded its next page.
        until(player, a -> find(lessons, "Sobre a escola bíblica") != null);
        View item = find(list(player, "Vídeos relacionados"), "Clipe: Grande é o Senhor");
        while (item.getId() != R.id.simple_media_main_layout) item = (View) item.getParent();
        click(item); // the player is closed before the next page comes
        screen.pause().stop().destroy();
        // The player is destroyed while the next page is still being loaded; the settle lets that
        // late response arrive, and the test passes if nothing fails.
        Host.settle(1500);
    }

    @Test
    public void playlistGoesOnToTheNextItemAtTheEnd() throws Exception {
        String who = newUser();
        MainActivity main = main(who);
        call(c -> HttpRequester.mediaViews(c, "videos", "1", "time", 40, false, "")); // watched before: the 2nd item is open
        Activity player = play(main, "playlists", "1");
        until(player, a -> playing(a) && shows(a, "Série: Evangelho de João") && shows(a, "INTRODUÇÃO AO EVANGELHO DE JOÃO"));
        // Runs the clock until the first item ends and the player shows the next title.
        watch(player, a -> shows(a, "O SERMÃO DO MONTE"));
        assertTrue(shows(player, "Anterior") && shows(player, "Introdução ao Evangelho de João"));
    }

    @Test
    public void forcedPlaylistKeepsUnwatchedItemsLocked() throws Exception {
        Activity player = play(main(newUser()), "playlists", "1");
        // A new user has watched nothing, so this forced playlist begins at its first item.
        until(player, a -> playing(a) && shows(a, "Próximo"));
        tap(player, "Próximo");
        Host.settle(500);
        // In a forced playlist "Próximo" does not skip an unwatched item; the same item keeps
        // playing.
        assertTrue(playing(player) && shows(player, "INTRODUÇÃO AO EVANGELHO DE JOÃO"));
        View item = find(player.findViewById(R.id.eitv_player_media_related_content), "O Sermão do Monte");
        while (item.getId() != R.id.simple_media_main_layout) item = (View) item.getParent();
        // The next item's row shows its lock icon.
        assertTrue(item.findViewById(R.id.simple_media_locked_icon).isShown());
    }

    @Test
    public void subchannelPlayerStepsToTheNextItemAndBack() throws Exception {
        MainActivity main = main(MARIA);
        SubChannel podcasts = (SubChannel) call(c -> HttpRequester.requestSubChannel(c, "1", "2", 1, false)).body();
        main.onSubChannelSelected(podcasts, false);
        Activity player = Host.follow(main, a -> a instanceof SubChannelPlayerActivity, 10000);
        until(player, a -> playing(a) && shows(a, "PODCAST EBD #1 — FÉ E OBRAS") && shows(a, "Hinos da harpa — seleção"));
        // At the end of the first podcast the subchannel player moves to the next item and offers
        // "Anterior".
        watch(player, a -> playing(a) && shows(a, "HINOS DA HARPA — SELEÇÃO") && shows(a, "Anterior"));
        tap(player, "Anterior");
        until(player, a -> playing(a) && shows(a, "PODCAST EBD #1 — FÉ E OBRAS"));
    }

    @Test
    public void parentalPinRefusesAWrongPinAndUnlocksWithTheRightOne() throws Exception {
        Activity player = play(main(MARIA), "videos", "2");
        untilDialog(player, "Digite o PIN do controle parental para assistir: O Sermão do Monte");
        // The video does not start until the PIN has been accepted.
        assertFalse(playing(player));
        pinField().setText("0000");
        tapDialog("OK");
        // A wrong PIN keeps the dialog open and sets its field error.
        until(player, a -> "Código inválido".equals(pinError()));
        pinField().setText("1234");
        tapDialog("OK");
        // The right PIN closes the dialog and playback starts.
        until(player, a -> playing(a) && dialog().isEmpty());
    }

    @Test
    public void parentalPinMustNotBeEmptyAndCancelLeavesThePlayer() throws Exception {
        Activity player = play(main(MARIA), "videos", "2");
        untilDialog(player, "Cancelar");
        tapDialog("OK");
        // An empty PIN gets the same error as a wrong one.
        assertEquals("Código inválido", pinError());
        tapDialog("Cancelar");
        // Cancelling the PIN dialog finishes the player.
        assertTrue(player.isFinishing());
    }

    @Test
    public void aLockedArchiveAsksForThePinToo() throws Exception {
        Activity player = play(main(MARIA), "archives", "1");
        untilDialog(player, "Digite o PIN do controle parental para assistir: Apostila — Lição 1");
        pinField().setText("1234");
        tapDialog("OK");
        // An archive opens in a WebView whose last loaded URL ends in archives/1/play, instead of
        // in an ExoPlayer.
        until(player, a -> dialog().isEmpty() && first(a.getWindow().getDecorView(), WebView.class) != null
                && shadowOf(first(a.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl().endsWith("archives/1/play"));
    }

    @Test
    public void anotherDeviceWatchingStopsThePlayerAndTheUserSignsOut() throws Exception {
        String who = newUser();
        MainActivity main = main(who);
        Activity player = play(main, "videos", "1");
        until(player, PlayerExtrasJobsTest::playing);
        // The first session's cookies are saved; signing in again creates a second session whose
        // cookies are saved too.
        String mine = HttpRequester.getCookies();
        signIn(who);
        String other = HttpRequester.getCookies();
        // The second session reports a view of the same video, so the account is now watching on
        // two sessions.
        call(c -> HttpRequester.mediaViews(c, "videos", "1", "start", 0, false, ""));
        // Restoring the first session's cookie makes the player's next report come from that
        // session.
        CookieManager.getInstance().setCookie(HttpRequester.SERVER_ADDR_HTTPS, mine);
        // The pause sends a report that the server answers with the too-many-viewers refusal.
        click(player.findViewById(R.id.exo_pause));
        until(player, a -> shows(a, "Há muitos usuários assistindo com esta conta agora."));
        assertFalse(playing(player));
        tap(player, "Sair");
        // "Sair" signs out: the player finishes and the app's cookies are cleared.
        Host.follow(player, a -> a.isFinishing() && !HttpRequester.haveCookies(), 10000);
        CookieManager.getInstance().setCookie(HttpRequester.SERVER_ADDR_HTTPS, other);
        // The second session's cookie no longer gets the user, so signing out also ended that
        // session.
        assertFalse(call(HttpRequester::requestUser).isSuccessful());
        // The player's result is handed to main by hand, so that main reacts to the sign-out.
        shadowOf(main).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), null);
        // The main menu goes back to offering "Entrar".
        Host.follow(main, a -> menu(main).contains("Entrar"), 10000);
    }

    @Test
    public void tvodLockOpensTheRentalWhosePaymentIsRefused() throws Exception {
        Activity player = play(main(newUser()), "videos", "3");
        until(player, a -> a.findViewById(R.id.eitv_player_tvod_lock).isShown());
        // While the rental lock is shown, the window holds no player.
        assertNull(player(player.getWindow().getDecorView()));
        click(player.findViewById(R.id.eitv_player_tvod_lock));
        SubscribeActivity sub = (SubscribeActivity) Host.follow(player, a -> a instanceof SubscribeActivity && shows(a, "Pagar"), 15000);
        ((CustomInputField) sub.findViewById(R.id.card_number)).setText("4111111111111111");
        ((CustomInputField) sub.findViewById(R.id.card_name)).setText("Ana Souza");
        ((CustomInputField) sub.findViewById(R.id.card_cvv)).setText("123");
        ((Spinner) sub.findViewById(R.id.year_spinner)).setSelection(2);
        click(sub.findViewById(R.id.agreement_checkbox));
        tap(sub, "Pagar");
        untilDialog(sub, "Pagamento não autorizado: este servidor de demonstração não processa cartões.");
        // The refused card payment leaves the media un-rented, and the lock stays visible.
        assertFalse(media("videos", "3").tvod_user);
        assertTrue(player.findViewById(R.id.eitv_player_tvod_lock).isShown());
    }

    @Test
    public void tvodLockAsksAGuestToSignIn() throws Exception {
        Activity player = play(main(null), "videos", "3");
        until(player, a -> a.findViewById(R.id.eitv_player_tvod_lock).isShown());
        click(player.findViewById(R.id.eitv_player_tvod_lock));
        // A guest who taps the lock is asked to sign in rather than sent to a rental form.
        untilDialog(player, "Faça login para assistir a este conteúdo.");
    }

    @Test
    public void donateOpensTheMediaDonationPage() throws Exception {
        Activity player = play(main(null), "videos", "1");
        until(player, a -> playing(a) && shows(a, "Doações"));
        tap(player, "Doações");
        Intent browse = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // Donation opens a browser VIEW intent on the media's donation URL.
        assertEquals(Host.server().baseUrl() + "videos/1/donation", browse.getDataString());
    }

    @Test
    public void withChromecastEnabledButNoCastServicesTheVideoPlaysWithoutCastButton() throws Exception {
        MainActivity main = main(null);
        // Cast is turned on in the instance, but Robolectric provides no Cast services.
        instance().instanceInfo.chromecast_enabled = true;
        Activity player = play(main, "videos", "1");
        until(player, PlayerExtrasJobsTest::playing);
        Host.settle(300);
        assertTrue(playing(player) && !player.isFinishing());
        // Playback goes on and the Cast button stays hidden.
        assertFalse(player.findViewById(R.id.media_route_button).isShown());
    }

    @Test
    public void playbackRecordsViewsProgressAndATrackerHit() throws Exception {
        MainActivity main = main(newUser());
        // The tracking id is set before playback so that the screen-view hit carries it.
        instance().instanceInfo.ga_tracking_id = "UA-12345-6";
        // The view count is read before playback, so the later check can require an increase.
        int views = media("videos", "1").views;
        Activity player = play(main, "videos", "1");
        until(player, PlayerExtrasJobsTest::playing);
        // Runs the clock until the position passes 6000 ms.
        watch(player, a -> player(a.getWindow().getDecorView()).getCurrentPosition() > 6000);
        ((PlayerView) player.findViewById(R.id.media_player_video_view)).showController();
        click(player.findViewById(R.id.exo_pause));
        // The pause reports progress; the server stores it in seconds, hence the threshold of 6.
        until(player, a -> media("videos", "1").last_view_time >= 6);
        assertTrue(media("videos", "1").views > views);
        // The hit is looked for in the "GAv4" log tag and must carry the screen-view type, the id
        // and the media path.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains("screenview") && l.msg.contains("UA-12345-6") && l.msg.contains("video/1")));
    }

    @Test
    public void channelPlaybackRecordsAViewOfTheProgramOnAir() throws Exception {
        MainActivity main = main(null);
        int views = onAir("1").views;
        main.playChannel((Channel) call(c -> HttpRequester.requestChannel(c, "1", 1, 1, false)).body(), instance(), null);
        Activity player = Host.follow(main, a -> a instanceof EitvPlayerActivity, 10000);
        // Playing a channel must raise the views of the program that is on air.
        until(player, a -> playing(a) && onAir("1").views > views);
    }

    @Test
    public void downloadFromThePlayerThenPlayOffline() throws Exception {
        // Without the reset, a DownloadManager2 left over from an earlier test would carry into
        // this one.
        reset(DownloadManager2.class, "instance");
        Activity player = play(main(newUser()), "videos", "1");
        until(player, a -> playing(a) && shows(a, "Baixar"));
        tap(player, "Baixar");
        until(player, a -> shows(a, "Disponível offline"));
        tap(player, "Disponível offline");
        // "Disponível offline" starts a second player, and the wait is for one other than the
        // first that is playing.
        Activity local = Host.follow(player, a -> a != player && playing(a), 20000);
        // The new player was started in offline mode and shows the downloaded video.
        assertTrue(local.getIntent().getBooleanExtra("offline", false) && shows(local, "INTRODUÇÃO AO EVANGELHO DE JOÃO"));
    }

    // ------------------------------------------------------------------ steps

    /** A new account made through the app's social sign-up; its token signs it in. */
    private static String newUser() throws Exception {
        // Host.server() is called before the sign-up request goes out.
        Host.server();
        // nanoTime makes the token new on every call, so each test gets an account with no
        // history.
        String token = "token-" + System.nanoTime();
        call(c -> HttpRequester.submitNewSocialUser(c, new SocialUserData(token, "google")));
        return token;
    }

    /** Clears a singleton that outlives a test: the next test starts as a fresh process would. */
    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Static field, hence the null target in f.set.
        f.set(null, null);
    }

    private static void signIn(String who) throws Exception {
        // A null user stays a guest; an "@" marks an email login with the shared password;
        // anything else is a social token.
        if (who == null) return;
        if (who.contains("@")) Host.login(who, "senha123");
        else call(c -> HttpRequester.loginSocialUser(c, who, "google"));
    }

    /** Starts the app from its launcher, signed in as this user (or a guest), up to the main screen. */
    private static MainActivity main(String who) throws Exception {
        Host.server();
        // Cookies are cleared before signing in, so no session carries over from an earlier test.
        HttpRequester.cleanCookies();
        signIn(who);
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Waits up to 30 s for the splash to hand over to the main screen.
        return (MainActivity) Host.follow(splash, a -> a instanceof MainActivity, 30000);
    }

    /** Plays the media as the app's lists do (MainActivity.onMediaSelected). */
    private static Activity play(MainActivity main, String collection, String id) throws Exception {
        // The media type is the collection without a trailing "s": "videos" gives "video",
        // "playlists" gives "playlist".
        main.playMediaById(id, collection, collection.replaceAll("s$", ""), instance(), user());
        return Host.follow(main, a -> a instanceof EitvPlayerActivity, 10000);
    }

    private static Instance instance() {
        return EitvApplication.getInstance().getCurrentInstance();
    }

    private static User user() throws Exception {
        // A guest has no cookies, so it gets a null user instead of a failing request.
        return HttpRequester.haveCookies() ? (User) call(HttpRequester::requestUser).body() : null;
    }

    private static GeneralMediaInfo media(String collection, String id) {
        // Reads media directly from the server, with the flags this file's checks of views and
        // rental need.
        return ((GeneralMedia) body(c -> HttpRequester.requestMedia(c, collection, id, 1, true, true))).info;
    }

    private static void until(Activity a, Predicate<Activity> p) throws Exception {
        try {
            Host.follow(a, p, 20000);
        } catch (AssertionError e) {
            // On a timeout the error lists the screen's texts, whether it is playing, and the open
            // dialog, which makes the failure readable.
            throw new AssertionError("not reached; shows " + texts(a) + (playing(a) ? ", playing" : "") + ", dialog " + dialog());
        }
    }

    /** Lets the playback run (the players' clock is the main looper's) until the condition holds. */
    private static void watch(Activity a, Predicate<Activity> p) throws Exception {
        // Each pass settles 50 ms of real time and then moves the clock on 1 s, with 30 s of real
        // time as the limit; until never moves the clock, so it cannot wait for playback to
        // progress.
        for (long end = System.currentTimeMillis() + 30000; !p.test(a); ShadowSystemClock.advanceBy(Duration.ofSeconds(1))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached");
            Host.settle(50);
        }
    }

    /** The items of the player's list under this header. */
    private static View list(Activity a, String header) {
        View v = find(a.getWindow().getDecorView(), header);
        while (v.findViewById(R.id.media_list) == null) v = (View) v.getParent();
        return v.findViewById(R.id.media_list);
    }

    private static EditText pinField() {
        // The PIN field is the first EditText in the latest dialog.
        return first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    private static String pinError() {
        CharSequence error = pinField().getError();
        // getError() gives a CharSequence or null; null stays null for the comparisons.
        return error == null ? null : error.toString();
    }

    private static Intent started(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if the next launch targets another class, and throws if no launch is pending.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static boolean playing(Activity a) {
        Player p = player(a.getWindow().getDecorView());
        // Counts as playing only when the player is ready and set to play; buffering, paused or
        // ended all return false.
        return p != null && p.getPlaybackState() == Player.STATE_READY && p.getPlayWhenReady();
    }

    private static Player player(View v) {
        // Depth-first search of the view tree; it returns the first PlayerView that has a player,
        // or null.
        if (v instanceof PlayerView && ((PlayerView) v).getPlayer() != null) return ((PlayerView) v).getPlayer();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Player p = player(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}
