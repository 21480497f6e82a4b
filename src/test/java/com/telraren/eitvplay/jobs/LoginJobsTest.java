package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs J45–J53 (notes/jobs.md §2 G): login, account creation, e-mail code, guest entry, access code, sign out. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void reset() {
        HttpRequester.cleanCookies();
    }

    @Test
    public void j45_loginWithEmailReachesMainScreen() throws Exception {
        Activity main = main();
        tap(main, main.getString(R.string.login_str));
        Activity login = Host.follow(main, a -> a instanceof LoginActivity && shows(a, main.getString(R.string.login_str)), 15000);
        Activity signedIn = login(login, "maria@exemplo.com.br", "senha123");
        Host.follow(signedIn, a -> shows(a, "Maria Silva") && shows(a, a.getString(R.string.exit)), 15000);
        assertTrue(HttpRequester.haveCookies());
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen as start-up leads to it. */
    static Activity main() throws Exception {
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return Host.follow(splash, a -> a instanceof MainActivity && shows(a, a.getString(R.string.notifications)), 30000);
    }

    /** Types e-mail and password on the login screen and taps Entrar; the screen that follows. */
    static Activity login(Activity login, String email, String password) throws Exception {
        type(login, R.id.login_email_field, email);
        type(login, R.id.login_pass_field, password);
        login.findViewById(R.id.login_enter_button).performClick();
        return Host.follow(login, a -> !(a instanceof LoginActivity) || !dialog().isEmpty(), 15000);
    }

    static void type(Activity a, int field, String text) {
        ((CustomInputField) a.findViewById(field)).getTextInputField().setText(text);
    }

    static CharSequence error(Activity a, int field) {
        return ((CustomInputField) a.findViewById(field)).getTextInputField().getError();
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    static String text(View v) {
        List<String> out = new ArrayList<>();
        Host.texts(v, out);
        return String.join("\n", out);
    }

    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown view with this text, in the dialog shown last or else in the activity. */
    static void tap(Activity a, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        if (v == null) v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on " + a, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }
}
