/*
 * Drives the app as a user would in Robolectric tests: it starts the app from the launcher through
 * the splash screen to the home fragment, optionally signed in, then finds views by their shown
 * text and taps them. Every lookup walks only shown views, so hidden menu parts and covered views
 * are ignored. The waiting helpers idle the main looper in a loop with short sleeps. The helpers
 * built on Host.follow also open the activities the app starts, while until(BooleanSupplier) and
 * started leave them queued for the test to read.
 */
package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Program;
import com.telraren.eitvcloudapi.model.ProgramInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.home.HomeFragment;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.robolectric.Shadows.shadowOf;

/** What a user of the app does and sees: start it, open menu items, tap texts, read the screen and dialogs. */
final class AppScreen {
    private AppScreen() {
    }

    /** Starts the app from its launcher, signed in as the given user (or a guest), up to the home screen. */
    static MainActivity start(String email) throws Exception {
        Host.server();
        // Clearing cookies first keeps a session from an earlier test from carrying over.
        HttpRequester.cleanCookies();
        // Every user is signed in with the same password.
        if (email != null) Host.login(email, "senha123");
        MainActivity main = launch();
        // Waits until the navigation menu lists "Sair", showing that the signed-in state reached
        // the drawer.
        if (email != null) until(() -> menu(main).contains("Sair"), 10000);
        // More than ten shown texts in the main content are taken as the sign that the home
        // content has loaded.
        until(() -> texts(main.findViewById(R.id.main_fragments_layout)).size() > 10, 10000);
        return main;
    }

    /** Starts the app signed in as a new user, made through the app's social sign-up: no plan, no payment data. */
    static MainActivity startNew() throws Exception {
        Host.server();
        HttpRequester.cleanCookies();
        // nanoTime makes the token unique, so each call signs up a different user.
        String token = "token-" + System.nanoTime();
        call(c -> HttpRequester.submitNewSocialUser(c, new SocialUserData(token, "google")));
        // Sign-up comes before login, and both answers are awaited, so the session cookie exists
        // before the launch.
        call(c -> HttpRequester.loginSocialUser(c, token, "google"));
        return launch();
    }

    /** Makes one of the app's requests and waits for its answer. */
    static Response<?> call(Function<Callback, Call> request) throws Exception {
        Object out = Host.await(request);
        // A Throwable from onFailure becomes an assertion naming it.
        if (!(out instanceof Response)) throw new AssertionError("no answer: " + out);
        return (Response<?>) out;
    }

    /** The answer's body to one of the app's requests, for checks inside a condition. */
    static Object body(Function<Callback, Call> request) {
        try {
            return call(request).body();
        } catch (Exception e) {
            // Wrapping the checked exception lets this be called inside BooleanSupplier and
            // Predicate lambdas.
            throw new AssertionError(e);
        }
    }

    /** The programme on air now in this channel, as the server tells it. */
    static ProgramInfo onAir(String channel) {
        return ((Program) body(c -> HttpRequester.requestProgram(c, channel, "", 1))).info;
    }

    private static MainActivity launch() throws Exception {
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The app counts as started when the main content is a HomeFragment and the main progress
        // bar is no longer shown.
        return (MainActivity) Host.follow(splash, a -> content(a) instanceof HomeFragment && !a.findViewById(R.id.main_progress).isShown(), 30000);
    }

    /** The server, and the init providers Android creates before the app runs (as Host.launch does). */
    static void providers() throws Exception {
        Host.server();
        Host.createProviders();
    }

    static Fragment content(Activity a) {
        // Returns null for an activity without a support fragment manager, so follow's predicate
        // just fails until main is reached.
        return a instanceof FragmentActivity ? ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.main_fragments_layout) : null;
    }

    /** Opens the drawer and returns the texts of the navigation menu. */
    static List<String> menu(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        // The drawer opens without animation, and the idle below lays it out before its texts are
        // read.
        drawer.openDrawer(main.findViewById(R.id.main_navigation_menu), false);
        shadowOf(Looper.getMainLooper()).idle();
        return texts(main.findViewById(R.id.main_navigation_menu));
    }

    /** Opens the navigation menu and taps the item with this text. */
    static void menu(MainActivity main, String item) throws Exception {
        menu(main);
        Host.settle(100);
        View menu = main.findViewById(R.id.main_navigation_menu);
        // When the item is not shown, the user options button is tapped first to switch the menu
        // to the part that holds it.
        if (find(menu, item) == null) click(menu.findViewById(R.id.menu_user_options_btn));
        tap(menu, item);
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        Host.texts(root, out);
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts of the dialog shown last, or none. */
    static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed gives an empty list, the same as no dialog at all.
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    /** Runs the app until an activity of this type shows this text; returns it. */
    static <T extends Activity> T until(Activity a, Class<T> type, String text) throws Exception {
        return type.cast(Host.follow(a, x -> type.isInstance(x) && shows(x, text), 15000));
    }

    /** Runs the main thread until the condition holds, without starting the activities the app starts. */
    static void until(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, waiting for it. */
    static Intent started(Activity from) throws Exception {
        AtomicReference<Intent> next = new AtomicReference<>();
        // getNextStartedActivity consumes the intent, so updateAndGet keeps the first one found
        // instead of losing it on the next poll.
        until(() -> next.updateAndGet(i -> i != null ? i : shadowOf(from).getNextStartedActivity()) != null, 15000);
        return next.get();
    }

    /** Taps the view with this text in the dialog shown last. */
    static void tapDialog(String text) throws Exception {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static <T extends View> T first(View view, Class<T> type) {
        // Depth-first in child order, so the first match in layout order is returned, including
        // the root itself.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a shown text, or one of its lines, is this text. */
    static boolean shows(Activity a, String text) {
        for (String t : texts(a)) if (is(t, text)) return true;
        return false;
    }

    private static boolean is(CharSequence shown, String text) {
        // Matches the whole text or any of its lines; a shown "A\nB" matches "B".
        return text.contentEquals(shown) || Arrays.asList(shown.toString().split("\n")).contains(text);
    }

    /** Runs the app until the current activity shows this text; returns that activity. */
    static Activity until(Activity a, String text) throws Exception {
        return Host.follow(a, x -> shows(x, text), 15000);
    }

    /** Runs the app until the latest dialog shows this text. */
    static List<String> untilDialog(Activity a, String text) throws Exception {
        // The predicate ignores the activity and only looks at the latest dialog.
        Host.follow(a, x -> dialog().stream().anyMatch(t -> is(t, text)), 15000);
        return dialog();
    }

    /** Taps the shown view with this text in the activity. */
    static void tap(Activity a, String text) throws Exception {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Taps the shown view with this text, as a finger would: its nearest clickable ancestor, or its list item. */
    static void tap(View root, String text) throws Exception {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            // The item click goes through the list, so its OnItemClickListener receives the row's
            // position and id.
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        // A short settle lets the tap's effects run before the caller checks the screen.
        Host.settle(50);
    }

    /** Taps a view found by its id: a finger reaches it only while it is shown. */
    static void click(View v) {
        // Refusing hidden views keeps a test from tapping a button no user could reach.
        if (!v.isShown()) throw new AssertionError("not shown: " + v);
        v.performClick();
    }

    static View find(View view, String text) {
        // A hidden view ends the search of its subtree; the first shown match in layout order is
        // returned.
        if (!view.isShown()) return null;
        if (view instanceof TextView && is(((TextView) view).getText(), text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
