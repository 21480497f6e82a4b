package com.telraren.eitvplay.jobs;

import android.app.Activity;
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
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.home.HomeFragment;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit2.Callback;
import retrofit2.Response;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the start, navigation and catalogue job tests: start the app, read and tap the screen. */
final class MainScreenSteps {
    private MainScreenSteps() {
    }

    /** Starts the app from the launcher (signed in first when an e-mail is given) and waits for the home. */
    static MainActivity start(String email) throws Exception {
        HttpRequester.cleanCookies();
        if (email != null) Host.login(email, "senha123");
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity main = (MainActivity) Host.follow(splash, a -> content(a) instanceof HomeFragment, 30000);
        if (email != null) until(() -> menu(main).contains("Sair"), 10000);
        until(() -> texts(main.findViewById(R.id.main_fragments_layout)).size() > 10, 10000);
        return main;
    }

    /** The server, and the init providers Android creates before the app runs (as Host.launch does). */
    static void providers() throws Exception {
        Host.server();
        Host.createProviders();
    }

    static Fragment content(Activity a) {
        return a instanceof FragmentActivity ? ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.main_fragments_layout) : null;
    }

    /** Opens the drawer and returns the texts of the navigation menu. */
    static List<String> menu(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(main.findViewById(R.id.main_navigation_menu), false);
        shadowOf(Looper.getMainLooper()).idle();
        return texts(main.findViewById(R.id.main_navigation_menu));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        Host.texts(view, out);
        return out;
    }

    /** Taps the shown view with this text, as a finger would: its nearest clickable ancestor. */
    static void tap(View root, String text) throws Exception {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        Host.settle(50);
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
        until(() -> next.updateAndGet(i -> i != null ? i : shadowOf(from).getNextStartedActivity()) != null, 15000);
        return next.get();
    }

    /** The body of one of the app's own requests, e.g. fetch(c -> HttpRequester.requestUser(c)). */
    @SuppressWarnings("unchecked")
    static <T> T fetch(Consumer<Callback> request) throws Exception {
        Object answer = Host.await(callback -> {
            request.accept(callback);
            return null;
        });
        return (T) (answer instanceof Response ? ((Response) answer).isSuccessful() ? ((Response) answer).body() : ((Response) answer).code() : answer);
    }
}
