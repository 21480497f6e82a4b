/*
 * Static helpers shared by the Robolectric tests: one lazily started StubServer, activity launch
 * with the init providers in place, and loops that idle the main looper while real network threads
 * deliver answers. follow, settle, login and await all poll with short sleeps, because the
 * callbacks are posted to the main looper and run only when a test idles it. The static block sets
 * JVM-wide system properties once, when Host is first used.
 */
package com.telraren.eitvplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the tests: the stand-in server with the setting that
 * points the app at it, the activities that the app starts, and the main thread that network
 * answers are handed to.
 */
public final class Host {
    /**
     * One server for every test in the JVM, started on the first call to server().
     */
    private static StubServer server;

    static {
        // Android's VM name: Retrofit then hands its answers to the main thread, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        // Nothing leaves this machine: the libraries' own calls to their services (Firebase,
        // Facebook) meet a closed local port; the stand-in server on 127.0.0.1 is reached directly.
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
    }

    private Host() {
    }

    public static synchronized StubServer server() throws IOException {
        // Port 0 picks a free port.
        if (server == null) server = StubServer.start(0);
        // Another test may have pointed the app elsewhere: the addresses are then worked out again.
        if (!server.baseUrl().equals(System.getProperty("ebdemfoco.server"))) {
            System.setProperty("ebdemfoco.server", server.baseUrl());
            com.telraren.eitvcloudapi.network.HttpRequester.SERVER = "";
        }
        return server;
    }

    /** Firebase's and Facebook's init providers, which Android creates before the app runs. */
    public static void createProviders() {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // Each provider is skipped when its library is already initialised, so repeated launches
        // in one process create it only once.
        if (com.google.firebase.FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class, name + ".firebaseinitprovider");
        }
        if (!com.facebook.FacebookSdk.isInitialized()) {
            Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class, name + ".FacebookInitProvider");
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        server();
        createProviders();
        // setClass aims the caller's intent, such as a launcher intent, at the requested activity.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup runs the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main thread, starting each activity the app starts, until one matches. */
    public static Activity follow(Activity current, Predicate<Activity> until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idling runs every task posted to the main thread, including network callbacks
            // delivered since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // A started activity replaces current, and the loop goes on without sleeping, so a
                // chain such as splash to main is followed before the condition is tested.
                current = Robolectric.buildActivity(type, next).setup().get();
                continue;
            }
            if (until.test(current)) return current;
            Thread.sleep(20);
        }
        // The message names the last activity reached, which shows how far the chain got.
        throw new AssertionError("not reached; at " + current);
    }

    /** Runs the main thread for a while, for answers that nothing waits on. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle after the deadline runs tasks posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views that are shown, in layout order. */
    public static void texts(View view, List<String> out) {
        // A hidden view hides its whole subtree, so none of its texts are collected.
        if (!view.isShown()) return;
        // Empty texts are left out; a TextView subclass such as a Button counts as a TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Signs in through the app's own request, as LoginFragment does, and waits for the session cookie. */
    public static void login(String email, String password) throws Exception {
        server();
        com.telraren.eitvcloudapi.network.HttpRequester.login(new com.telraren.eitvcloudapi.network.utils.EmptyCallback(), email, password);
        long end = System.currentTimeMillis() + 10000;
        while (!com.telraren.eitvcloudapi.network.HttpRequester.haveCookies() && System.currentTimeMillis() < end) settle(50);
        if (!com.telraren.eitvcloudapi.network.HttpRequester.haveCookies()) throw new AssertionError("no session for " + email);
    }

    /** Runs one of the app's requests and returns the Response or the failure it got, running the main thread meanwhile. */
    public static Object await(java.util.function.Function<retrofit2.Callback, retrofit2.Call> request) throws Exception {
        // A one-element array lets the anonymous callback hand its result back to this method.
        Object[] result = new Object[1];
        request.apply(new retrofit2.Callback() {
            @Override
            public void onResponse(retrofit2.Call call, retrofit2.Response response) {
                result[0] = response;
            }

            @Override
            public void onFailure(retrofit2.Call call, Throwable t) {
                result[0] = t;
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (result[0] == null && System.currentTimeMillis() < end) settle(10);
        if (result[0] == null) throw new AssertionError("no answer");
        return result[0];
    }
}
