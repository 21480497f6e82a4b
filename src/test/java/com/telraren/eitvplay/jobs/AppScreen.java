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
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user of the app does and sees: start it, open menu items, tap texts, read the screen and dialogs. */
final class AppScreen {
    private AppScreen() {
    }

    /** Starts the app from its launcher, signed in as the given user (or a guest), up to the home screen. */
    static MainActivity start(String email) throws Exception {
        Host.server();
        HttpRequester.cleanCookies();
        if (email != null) Host.login(email, "senha123");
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
        tap(main.findViewById(R.id.main_navigation_menu), item);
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

    static boolean shows(Activity a, String text) {
        return texts(a).contains(text);
    }

    /** Runs the app until the current activity shows this text; returns that activity. */
    static Activity until(Activity a, String text) throws Exception {
        return Host.follow(a, x -> shows(x, text), 15000);
    }

    /** Runs the app until the latest dialog shows this text. */
    static List<String> untilDialog(Activity a, String text) throws Exception {
        Host.follow(a, x -> dialog().contains(text), 15000);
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
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
