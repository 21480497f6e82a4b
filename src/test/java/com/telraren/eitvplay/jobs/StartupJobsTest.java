/*
 * Robolectric tests that run the app's start-up from the launcher intent through to the screen it
 * leads to, against the server that Host and the AppScreen helpers drive. They cover online and
 * offline starts, error answers to the instance request, login, choosing a portal domain in the
 * app-members grid, losing a session, restoring an activity and opening a quiz. Several tests
 * share static state: HttpRequester's cookies and SERVER, the domain stored in the
 * "ebdemfoco_shared_prefs" preferences, and the configuration that ConfigStore saves after a
 * successful start. Connectivity is switched through the shadow ConnectivityManager, so each test
 * chooses online or offline before it launches anything.
 */
package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.drawer.ProgressHelper;
import com.telraren.eitvplay.offline.ConfigStore;
import com.telraren.eitvplay.offline.OfflineFragment;
import com.telraren.eitvplay.quiz.QuizFragment;
import com.telraren.eitvplay.userinterface.activities.AppMembersActivity;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.QuizActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.home.HomeFragment;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import okhttp3.ResponseBody;
import retrofit2.Response;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * HttpRequester keeps its cookies in static state, so they are cleared before every test;
     * otherwise a login in one test would make the next one start as a signed-in user.
     */
    @Before
    public void reset() {
        HttpRequester.cleanCookies();
    }

    /**
     * Offline is shown as having no active network at all (null network info), which is how
     * ConnectivityManager reports no connection; online installs a connected Wi-Fi network.
     */
    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Uses the same ACTION_MAIN plus CATEGORY_LAUNCHER intent the home-screen launcher sends, so
     * the splash takes its normal cold-start path.
     */
    private static Activity launchSplash() throws Exception {
        return Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void launchLoadsInstanceAndShowsHomeInPortuguese() throws Exception {
        // Before any start in this test nothing is saved, so the saved configuration checked
        // afterwards must come from this start.
        assertNull(ConfigStore.loadConfiguration());
        MainActivity main = start(null);
        assertEquals("EBD em Foco", EitvApplication.getInstance().getCurrentInstance().instanceInfo.system_title);
        assertEquals("demoportal", ConfigStore.loadConfiguration().instance.instanceInfo.domain);
        assertEquals("pt", Locale.getDefault().getLanguage());
        assertTrue(texts(main.findViewById(R.id.main_fragments_layout)).contains("Introdução ao Evangelho de João"));
    }

    /**
     * The first start runs online only so that a configuration gets saved; the splash is then
     * launched offline and must reach OfflineFragment from that saved copy, with a menu cut down
     * to downloads and exit.
     */
    @Test
    public void offlineStartShowsDownloadsFromSavedConfiguration() throws Exception {
        start(null);
        online(false);
        Activity main = Host.follow(launchSplash(), a -> content(a) instanceof OfflineFragment, 15000);
        assertEquals(List.of("Meus downloads", "Sair"), menu((MainActivity) main));
    }

    /**
     * No start runs first, so nothing is saved, and offline the splash can only show its error
     * layout.
     */
    @Test
    public void progressHelper_offlineWithoutSavedConfigurationOffersRetry() throws Exception {
        online(false);
        Activity splash = launchSplash();
        until(() -> splash.findViewById(R.id.splash_error_layout).isShown(), 15000);
        assertTrue(texts(splash.getWindow().getDecorView()).contains("Não foi possível carregar o portal."));
        // The network comes back before "Tentar novamente" is tapped; otherwise the retry would
        // fail the same way and MainActivity would never be reached.
        online(true);
        tap(splash.getWindow().getDecorView(), "Tentar novamente");
        assertTrue(Host.follow(splash, a -> a instanceof MainActivity, 15000) instanceof MainActivity);
    }

    @Test
    public void progressHelper_errorAnswerToTheInstanceRequestOffersRetry() throws Exception {
        Activity splash = launchSplash();
        // A 503 answer with an empty body and no media type goes straight to onResponse, with no
        // Call object, to check that an error response brings up the same retry layout as a failed
        // connection.
        new ProgressHelper((SplashActivity) splash).onResponse(null, Response.error(503, ResponseBody.create(null, "")));
        assertTrue(splash.findViewById(R.id.splash_error_layout).isShown());
        assertTrue(texts(splash.getWindow().getDecorView()).contains("Não foi possível carregar o portal."));
    }

    /** The instance as the server sends it, with one setting changed, handed to the splash's ProgressHelper. */
    private static Activity startWith(Consumer<Instance> setting) throws Exception {
        // Fetches the real instance from the server, lets the caller change one setting, then
        // hands the changed instance to a new ProgressHelper in place of the server's answer, so
        // that setting alone decides where start-up goes.
        providers();
        Instance instance = (Instance) call(HttpRequester::requestInstanceInfo).body();
        setting.accept(instance);
        // The splash is only created and not resumed, and onResponse is then called directly, so
        // the instance the helper gets is the altered one.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        ProgressHelper helper = new ProgressHelper(splash);
        helper.loadInstance(true);
        helper.onResponse(null, Response.success(instance));
        // Returns the first activity that is not the splash, whatever its type, waiting up to 15
        // seconds.
        return Host.follow(splash, a -> !(a instanceof SplashActivity), 15000);
    }

    @Test
    public void progressHelper_loginScreenOrCustomMenuWithoutItemsLeadsToLogin() throws Exception {
        // Two cases: an explicit login-screen flag, and a custom menu in which every item is
        // unavailable, which leaves a guest nothing to open.
        assertTrue(startWith(i -> i.instanceInfo.app_login_screen = true) instanceof LoginActivity);
        assertTrue(startWith(i -> {
            i.instanceInfo.menu_customization = true;
            for (EitvMenuItem item : i.instanceInfo.menu_items) item.available = false;
        }) instanceof LoginActivity);
    }

    @Test
    public void loginFormReachesMainScreenAsThatUser() throws Exception {
        MainActivity guest = start(null);
        menu(guest);
        // The menu is read first, then "Entrar" is tapped in the navigation menu.
        tap(guest.findViewById(R.id.main_navigation_menu), "Entrar");
        // Waits until the enter button is actually visible, not just present, so that the fields
        // below exist.
        Activity login = Host.follow(guest, a -> a instanceof LoginActivity && a.findViewById(R.id.login_enter_button) != null
                && a.findViewById(R.id.login_enter_button).isShown(), 15000);
        // Any dialog the login screen opened is dismissed so that it does not cover the form.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        ((CustomInputField) login.findViewById(R.id.login_email_field)).getTextInputField().setText("maria@exemplo.com.br");
        ((CustomInputField) login.findViewById(R.id.login_pass_field)).getTextInputField().setText("senha123");
        click(login.findViewById(R.id.login_enter_button));
        // The check a != guest requires a new MainActivity started by the login, not the guest one
        // that is still open, and it must have content.
        MainActivity main = (MainActivity) Host.follow(login, a -> a instanceof MainActivity && a != guest && content(a) != null, 15000);
        until(() -> menu(main).containsAll(List.of("Maria Silva", "Minha conta", "Sair")), 10000);
    }

    @Test
    public void appMembersGridSavesChosenDomain() throws Exception {
        MainActivity main = start(null);
        main.onUrlSelected("app_members");
        // Waits until the grid holds the "vidanova" entry, so the list of portals has arrived.
        Activity members = Host.follow(main, a -> a instanceof AppMembersActivity && find(a.getWindow().getDecorView(), "vidanova") != null, 15000);
        assertNotNull(find(members.getWindow().getDecorView(), "demoportal"));
        ((EditText) members.findViewById(R.id.app_members_search)).setText("vida");
        // A 50 ms settle lets the search filter run. After it, the visible texts are only the
        // title, the typed "vida" and the one matching portal, so "demoportal" has been filtered
        // out.
        Host.settle(50);
        assertEquals(List.of("Escolha o portal", "vida", "vidanova"), texts(members.getWindow().getDecorView()));
        tap(members.getWindow().getDecorView(), "vidanova");
        // The domain is stored JSON-quoted ("\"vidanova\"") under domainKey, and the static SERVER
        // switches to the bare name at once.
        assertEquals("\"vidanova\"", members.getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE).getString(HttpRequester.domainKey, null));
        assertEquals("vidanova", HttpRequester.SERVER);
        assertTrue(Host.follow(members, a -> a instanceof LoginActivity, 15000) instanceof LoginActivity);
    }

    @Test
    public void leavingAppMembersModeClearsDomainAndReloadsHome() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE).edit()
                .putString(HttpRequester.domainKey, "\"vidanova\"").commit();
        // Clearing the static SERVER makes the start read the domain back from the preferences, as
        // it would after a restart; the assertion that follows proves it did.
        HttpRequester.SERVER = ""; // a new process
        MainActivity main = start(null);
        assertEquals("vidanova", HttpRequester.SERVER);
        // The app-members icon only shows once the menu is built, so the test waits for both
        // before clicking.
        until(() -> menu(main) != null && main.findViewById(R.id.image_view_appmembers).isShown(), 10000);
        click(main.findViewById(R.id.image_view_appmembers));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        // Confirming the dialog removes the stored domain entirely, not just its value. Home then
        // reloads for the default portal, and the icon disappears.
        assertFalse(main.getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE).contains(HttpRequester.domainKey));
        until(() -> content(main) instanceof HomeFragment && find(main.findViewById(R.id.main_navigation_menu), "Início") != null, 15000);
        assertFalse(main.findViewById(R.id.image_view_appmembers).isShown());
        assertEquals("demoportal", HttpRequester.SERVER);
    }

    @Test
    public void appMembersIconShowsWithTheCustomMenu() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ebdemfoco_shared_prefs", Context.MODE_PRIVATE).edit()
                .putString(HttpRequester.domainKey, "\"vidanova\"").commit();
        // Skips the splash: the instance is fetched, set to a custom menu and installed as the
        // current one, then MainActivity is launched with an empty intent while a domain is
        // stored.
        providers();
        Instance instance = (Instance) call(HttpRequester::requestInstanceInfo).body();
        instance.instanceInfo.menu_customization = true;
        EitvApplication.getInstance().setCurrentInstance(instance);
        MainActivity main = Host.launch(MainActivity.class, new Intent());
        until(() -> menu(main).contains("Vídeos") && main.findViewById(R.id.image_view_appmembers).isShown(), 10000);
    }

    @Test
    public void sessionLostOnServerSignsOut() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        assertTrue(menu(main).contains("Maria Silva"));
        // Replaces the session cookie with a value the server never issued, so the next request
        // made by tapping "Início" finds no session.
        CookieManager.getInstance().setCookie(HttpRequester.SERVER_ADDR_HTTPS, "remember_token_cloud=expirado");
        tap(main.findViewById(R.id.main_navigation_menu), "Início");
        until(() -> menu(main).contains("Entrar"), 15000);
        // Losing the session signs the user out on the device: the cookies are cleared and the
        // menu goes back to the guest "Entrar" entry.
        assertFalse(HttpRequester.haveCookies());
        assertFalse(menu(main).contains("Maria Silva"));
    }

    @Test
    public void startWithASessionEndedOnTheServerShowsMenuAndHome() throws Exception {
        Host.login("maria@exemplo.com.br", "senha123");
        // Ends the session on the server directly with a DELETE to sessions.json that carries the
        // app's own cookies, so the device still holds cookies for a session that no longer
        // exists.
        HttpURLConnection signOut = (HttpURLConnection) new URL(Host.server().baseUrl() + "sessions.json").openConnection();
        signOut.setRequestMethod("DELETE");
        signOut.setRequestProperty("Cookie", HttpRequester.getCookies());
        assertEquals(200, signOut.getResponseCode());
        // A launch holding those stale cookies must still reach Home and show the guest menu.
        Activity main = Host.follow(launchSplash(), a -> content(a) instanceof HomeFragment, 15000);
        assertTrue(menu((MainActivity) main).contains("Entrar"));
    }

    @Test
    public void restoredActivityRestartsAtSplash() throws Exception {
        // A SecurityManager is installed for the duration of the test, and the previous one is
        // always put back in finally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every permission is allowed, including putting the previous manager back.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            // A System.exit called while the activity is restored throws instead of ending the
            // test JVM.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            providers();
            // Passing a non-null Bundle to create makes LoginActivity behave as if restored from
            // saved state, and that must send it back to the splash.
            Activity restored = Robolectric.buildActivity(LoginActivity.class).create(new Bundle()).get();
            assertEquals(SplashActivity.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void quizOpensFromItsCaller() throws Exception {
        MainActivity main = start(null);
        // Only the quiz id "1" is given and the remaining arguments are null or false; the test
        // checks that the started intent targets QuizActivity and carries that id as "quiz_id".
        main.openQuiz(EitvApplication.getInstance().getCurrentInstance(), null, "1", null, null, false);
        Intent intent = started(main);
        assertEquals(QuizActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("quiz_id"));
        // The quiz activity is built from the captured intent and taken through setup, so it loads
        // the quiz as a real start would, and the test waits for the question text.
        Activity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        until(() -> find(quiz.getWindow().getDecorView(), "Quem escreveu o quarto evangelho?") != null, 15000);
        assertTrue(((QuizActivity) quiz).getSupportFragmentManager().findFragmentById(R.id.quiz_fragments_layout) instanceof QuizFragment);
    }
}
