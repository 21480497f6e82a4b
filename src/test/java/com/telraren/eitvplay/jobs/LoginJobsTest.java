package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        providers();
    }

    @Test
    public void j45_loginWithEmailReachesMainScreen() throws Exception {
        Activity main = main();
        tap(main, main.getString(R.string.login_str));
        Activity login = Host.follow(main, a -> a instanceof LoginActivity && shows(a, main.getString(R.string.login_str)), 15000);
        Activity signedIn = login(login, "maria@exemplo.com.br", "senha123");
        Host.follow(signedIn, a -> a instanceof MainActivity && menu(a) && shows(a, "Maria Silva") && shows(a, a.getString(R.string.exit)), 15000);
        assertTrue(HttpRequester.haveCookies());
    }

    @Test
    public void j47_createAccountThenLoginAsksToConfirmEmail() throws Exception {
        Activity login = loginScreen(false);
        login.findViewById(R.id.login_create_account_btn).performClick();
        String email = "ana" + System.nanoTime() + "@exemplo.com.br";
        Activity form = Host.follow(login, a -> a.findViewById(R.id.edit_user_form_layout) != null && a.findViewById(R.id.edit_user_form_layout).isShown(), 15000);
        fill(form, "Ana Lima", email, email, "segredo1");
        customField(form, "Telefone").getTextInputField().setText("11 99999-0000");
        acceptTerms(form);
        form.findViewById(R.id.edit_user_send_button).performClick();
        Host.follow(form, a -> dialog().contains("Conta criada!"), 15000);
        tap(form, form.getString(R.string.ok_text));
        Host.follow(form, a -> shows(a, a.getString(R.string.lbl_create_account)), 5000);
        login(form, email, "segredo1");
        assertTrue(dialog(), dialog().contains("Confirme o seu e-mail"));
        tap(form, form.getString(R.string.yes_txt));
        Host.follow(form, a -> dialog().contains(a.getString(R.string.login_resend_verification_ok)), 10000);
    }

    // ---------------------------------------------------------------- helpers

    /** LoginActivity as openLoginScreen starts it, with the access code prompt it opens dismissed. */
    static Activity loginScreen(boolean createAccount) throws Exception {
        Activity login = Host.launch(LoginActivity.class, new Intent().putExtra("create_account", createAccount));
        login = Host.follow(login, a -> dialog().contains(a.getString(R.string.access_code)), 15000);
        tap(login, login.getString(R.string.ssl_cancel));
        Host.settle(100);
        return login;
    }

    static void fill(Activity form, String name, String email, String emailConfirmation, String password) {
        type(form, R.id.edit_user_name, name);
        type(form, R.id.edit_user_email, email);
        type(form, R.id.edit_user_email_confirm, emailConfirmation);
        type(form, R.id.edit_user_password, password);
        type(form, R.id.edit_user_pass_confirm, password);
    }

    /** The input of the custom field under this label. */
    static CustomInputField customField(Activity form, String label) {
        ViewGroup fields = form.findViewById(R.id.edit_user_custom_layout);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof TextView && ((TextView) fields.getChildAt(i)).getText().toString().endsWith(label)) {
                return fields.getChildAt(i + 1).findViewById(R.id.edit_text);
            }
        }
        throw new AssertionError("no field " + label);
    }

    static void acceptTerms(Activity form) throws Exception {
        form.findViewById(R.id.edit_user_sevice_terms_check).performClick();
        Host.follow(form, a -> dialog().contains(a.getString(R.string.terms_of_service).toUpperCase()), 5000);
        tap(form, form.getString(R.string.ok_text));
    }

    // ---------------------------------------------------------------- helpers

    /** Facebook's init provider, which Android creates before the app runs. */
    static void providers() {
        if (!com.facebook.FacebookSdk.isInitialized()) {
            Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                    RuntimeEnvironment.getApplication().getPackageName() + ".FacebookInitProvider");
        }
    }

    /** The main screen as start-up leads to it. */
    static Activity main() throws Exception {
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return Host.follow(splash, a -> a instanceof MainActivity && menu(a) && shows(a, a.getString(R.string.notifications)), 30000);
    }

    /** Opens the navigation menu; true once it is open. */
    static boolean menu(Activity a) {
        DrawerLayout drawer = a.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(a.findViewById(R.id.main_navigation_menu), false);
        return drawer.isDrawerOpen(a.findViewById(R.id.main_navigation_menu));
    }

    /** Types e-mail and password on the login screen and taps Entrar; the screen that follows. */
    static Activity login(Activity login, String email, String password) throws Exception {
        ShadowDialog.reset();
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
