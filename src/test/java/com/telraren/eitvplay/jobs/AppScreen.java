package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** What a user of the app does and sees: start it, open menu items, tap texts, read the screen and dialogs. */
final class AppScreen {
    private AppScreen() {
    }

    /** Starts the app from its launcher, signed in as the given user (or a guest), up to the home screen. */
    static MainActivity start(String email) throws Exception {
        Host.server();
        HttpRequester.cleanCookies();
        if (email != null) Host.login(email, "senha123");
        return launch();
    }

    /** Starts the app signed in as a new user, made through the app's social sign-up: no plan, no payment data. */
    static MainActivity startNew() throws Exception {
        Host.server();
        HttpRequester.cleanCookies();
        String token = "token-" + System.nanoTime();
        call(c -> HttpRequester.submitNewSocialUser(c, new SocialUserData(token, "google")));
        call(c -> HttpRequester.loginSocialUser(c, token, "google"));
        return launch();
    }

    /** Makes one of the app's requests and waits for its answer. */
    static Response<?> call(Function<Callback, Call> request) throws Exception {
        Object out = Host.await(request);
        if (!(out instanceof Response)) throw new AssertionError("no answer: " + out);
        return (Response<?>) out;
    }

    private static MainActivity launch() throws Exception {
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return (MainActivity) Host.follow(splash, a -> a instanceof MainActivity && content(a) != null
                && !a.findViewById(R.id.main_progress).isShown(), 30000);
    }

    static Fragment content(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragments_layout);
    }

    /** Opens the navigation menu and taps the item with this text. */
    static void menu(MainActivity main, String item) throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(main.findViewById(R.id.main_navigation_menu), false);
        Host.settle(100);
        View menu = main.findViewById(R.id.main_navigation_menu);
        if (find(menu, item) == null) menu.findViewById(R.id.menu_user_options_btn).performClick();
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
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    /** Runs the app until an activity of this type shows this text; returns it. */
    static <T extends Activity> T until(Activity a, Class<T> type, String text) throws Exception {
        return type.cast(Host.follow(a, x -> type.isInstance(x) && shows(x, text), 15000));
    }

    /** Taps the view with this text in the dialog shown last. */
    static void tapDialog(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static <T extends View> T first(View view, Class<T> type) {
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
        return Arrays.asList(shown.toString().split("\n")).contains(text);
    }

    /** Runs the app until the current activity shows this text; returns that activity. */
    static Activity until(Activity a, String text) throws Exception {
        return Host.follow(a, x -> shows(x, text), 15000);
    }

    /** Runs the app until the latest dialog shows this text. */
    static List<String> untilDialog(Activity a, String text) throws Exception {
        Host.follow(a, x -> dialog().stream().anyMatch(t -> is(t, text)), 15000);
        return dialog();
    }

    /** Taps the shown view with this text in the activity. */
    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View view, String text) {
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
