/*
 * Runs the account flows from app launch: e-mail login, account creation, input errors, password
 * reset, e-mail confirmation by code, guest entry, access codes, subscribing as a guest and
 * signing out. Every flow starts at the splash screen through main, and the login screen is
 * reached from the menu. The helper until wraps Host.follow and adds the screen's and the latest
 * dialog's texts to a timeout failure. Dialogs are read through ShadowDialog's latest dialog, and
 * taps try a showing dialog before the activity. Sessions are judged by HttpRequester.haveCookies.
 */
package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.LoginActivity;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.SplashActivity;
import com.telraren.eitvplay.userinterface.activities.SubscribeActivity;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.telraren.eitvplay.jobs.AppScreen.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Login, account creation, e-mail code, guest entry, access code, sign out. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void reset() {
        // Clearing cookies matters because main chooses which menu entry to wait for from
        // haveCookies: a leftover session would make it wait for the exit entry instead of the
        // login entry.
        HttpRequester.cleanCookies();
    }

    @Test
    public void loginWithEmailReachesMainScreen() throws Exception {
        Activity signedIn = login(loginScreen(), "maria@exemplo.com.br", "senha123");
        // A successful login puts the user's name and the exit entry in the menu.
        until(signedIn, a -> a instanceof MainActivity && menu(a) && shows(a, "Maria Silva") && shows(a, a.getString(R.string.exit)), 15000);
        // Login also leaves a session cookie behind.
        assertTrue(HttpRequester.haveCookies());
    }

    @Test
    public void createAccountThenLoginAsksToConfirmEmail() throws Exception {
        Activity form = registrationForm();
        // nanoTime makes the e-mail unique, so each run creates a new account.
        String email = "ana" + System.nanoTime() + "@exemplo.com.br";
        fill(form, "Ana Lima", email, email, "segredo1");
        // Telefone is a custom field with no fixed id, so it is found by its label.
        customField(form, "Telefone").getTextInputField().setText("11 99999-0000");
        acceptTerms(form);
        click(form.findViewById(R.id.edit_user_send_button));
        until(form, a -> dialog().contains("Conta criada!"), 15000);
        tap(form, form.getString(R.string.ok_text));
        // Waiting for the create-account label makes sure the login screen is back before the
        // credentials are typed.
        until(form, a -> shows(a, a.getString(R.string.lbl_create_account)), 5000);
        login(form, email, "segredo1");
        // The new account is unconfirmed, so login asks to confirm the e-mail first. Answering yes
        // asks for the verification to be sent again.
        assertTrue(dialog(), dialog().contains("Confirme o seu e-mail"));
        tap(form, form.getString(R.string.yes_txt));
        until(form, a -> dialog().contains(a.getString(R.string.login_resend_verification_ok)), 10000);
    }

    @Test
    public void loginMistakesShowErrors() throws Exception {
        Activity login = loginScreen();
        // The e-mail is left empty and only a five-character password is typed.
        type(login, R.id.login_pass_field, "abc12");
        click(login.findViewById(R.id.login_enter_button));
        Host.settle(300);
        assertEquals(login.getString(R.string.invalid_email), String.valueOf(error(login, R.id.login_email_field)));
        assertEquals(login.getString(R.string.invalid_password), String.valueOf(error(login, R.id.login_pass_field)));
        // Both errors appear on the fields themselves, and no dialog is shown.
        assertEquals("", dialog());
        // A wrong password keeps the login screen and shows the server's error in a dialog.
        assertTrue(login(login, "maria@exemplo.com.br", "errada123") instanceof LoginActivity);
        assertTrue(dialog(), dialog().contains("E-mail ou senha inválidos."));
        // The failed login stores no cookie.
        assertFalse(HttpRequester.haveCookies());
    }

    @Test
    public void registrationMistakesShowErrors() throws Exception {
        Activity form = registrationForm();
        fill(form, "Ana Lima", "ana@exemplo.com.br", "ana@exemplo.org", "segredo1");
        click(form.findViewById(R.id.edit_user_send_button));
        // A mismatched e-mail confirmation is shown as an error on its own field.
        assertEquals(form.getString(R.string.wrong_email_confirmation), String.valueOf(error(form, R.id.edit_user_email_confirm)));
        type(form, R.id.edit_user_email_confirm, "ana@exemplo.com.br");
        click(form.findViewById(R.id.edit_user_send_button));
        // Once the e-mails match, one dialog lists what is still missing: the required-fields
        // warning, the Telefone field and the terms. The Classe custom field must not appear in
        // that list.
        String shown = dialog();
        assertTrue(shown, shown.contains(form.getString(R.string.required_fields_warning)) && shown.contains("* Telefone")
                && shown.contains(form.getString(R.string.must_accept_terms)) && !shown.contains("Classe"));
    }

    @Test
    public void termsDialogDeclinesWithCancelar() throws Exception {
        Activity form = registrationForm();
        click(form.findViewById(R.id.edit_user_sevice_terms_check));
        until(form, a -> dialog().contains("Cancelar"), 5000);
        tap(form, "Cancelar");
        // Cancelar in the terms dialog leaves the box unchecked.
        assertFalse(((android.widget.Checkable) form.findViewById(R.id.edit_user_sevice_terms_check)).isChecked());
    }

    @Test
    public void forgotPasswordSendsResetMail() throws Exception {
        Activity login = loginScreen();
        click(login.findViewById(R.id.login_forgot_password_btn));
        Dialog forgot = ShadowDialog.getLatestDialog();
        CustomInputField email = forgot.findViewById(R.id.edit_text_email_code);
        email.getTextInputField().setText("maria@exemplo");
        click(forgot.findViewById(R.id.ok_button));
        // The reset dialog checks the e-mail format itself and shows the error on its own field.
        assertEquals(login.getString(R.string.invalid_email), String.valueOf(email.getTextInputField().getError()));
        email.getTextInputField().setText("ninguem@exemplo.com.br");
        click(forgot.findViewById(R.id.ok_button));
        // An unknown address produces the server's answer in another dialog shown over the reset
        // dialog.
        until(login, a -> dialog().contains("Nenhuma conta com este e-mail."), 10000);
        // OK closes only that message, and the same reset field is used again afterwards.
        tap(login, login.getString(R.string.ok_text));
        email.getTextInputField().setText("maria@exemplo.com.br");
        click(forgot.findViewById(R.id.ok_button));
        until(login, a -> dialog().contains(a.getString(R.string.success_reset_msg)), 10000);
        tap(login, login.getString(R.string.ok_text));
        // OK on the success message also closes the reset dialog.
        assertFalse(forgot.isShowing());
    }

    @Test
    public void confirmEmailWithCodeThenLogin() throws Exception {
        Activity login = loginScreen();
        confirmEmail(login, "000000", "senha123");
        // A wrong code is rejected with the server's message.
        until(login, a -> dialog().contains("Código de verificação ou senha incorretos."), 10000);
        tap(login, login.getString(R.string.ok_text));
        // The correct code confirms the account, and after that it can log in.
        confirmEmail(login, "123456", "senha123");
        until(login, a -> dialog().contains(a.getString(R.string.email_confirmation_success)), 10000);
        assertTrue(dialog(), dialog().contains("Agora você já pode entrar com o seu e-mail e a sua senha."));
        tap(login, login.getString(R.string.ok_text));
        until(login(login, "joao@exemplo.com.br", "senha123"), a -> a instanceof MainActivity && menu(a) && shows(a, "João Souza"), 15000);
    }

    @Test
    public void enterAsGuest() throws Exception {
        Activity login = loginScreen();
        tap(login, login.getString(R.string.lbl_guest_login));
        Activity main = until(login, a -> a instanceof MainActivity && menu(a) && shows(a, a.getString(R.string.notifications)), 15000);
        assertTrue(shows(main, main.getString(R.string.login_str)));
        // A guest reaches the main screen without a cookie, and the menu keeps the login entry.
        assertFalse(HttpRequester.haveCookies());
    }

    @Test
    public void redeemAccessCodeAtLogin() throws Exception {
        Activity main = main();
        tap(main, main.getString(R.string.login_str));
        // Tapping the login entry opens LoginActivity with the access code prompt already showing.
        // This test uses the prompt instead of dismissing it.
        Activity login = until(main, a -> a instanceof LoginActivity && dialog().contains(a.getString(R.string.access_code)), 15000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        CustomInputField code = prompt.findViewById(R.id.access_code_fragment_input);
        code.getTextInputField().setText("ERRADO1");
        click(prompt.findViewById(R.id.access_code_fragment_confirm_btn));
        // An invalid code shows the server's error, prefixed by the access code label.
        until(login, a -> dialog().contains(a.getString(R.string.access_code) + ": Código inválido ou esgotado."), 10000);
        tap(login, login.getString(R.string.ok_text));
        code.getTextInputField().setText("EBD2024");
        click(prompt.findViewById(R.id.access_code_fragment_confirm_btn));
        // A valid code answers that login is needed to continue.
        until(login, a -> dialog().contains(a.getString(R.string.do_login_to_continue)), 10000);
        tap(login, login.getString(R.string.ok_text));
        // After OK, the app enters as a visitor whose name is "Visitante " followed by the code.
        until(login, a -> a instanceof MainActivity && menu(a) && shows(a, "Visitante EBD2024"), 15000);
    }

    @Test
    public void subscribingAsGuestAsksToLoginThenResumes() throws Exception {
        Activity main = main();
        ((DrawerLayout) main.findViewById(R.id.main_drawer_layout)).closeDrawers();
        // Closing the drawer uncovers the Assinar button, and the settle lets the drawer finish
        // closing.
        Host.settle(300);
        tap(main, "Assinar");
        // A guest who taps subscribe is warned that login is needed.
        until(main, a -> dialog().contains(a.getString(R.string.need_login_warning)), 5000);
        tap(main, main.getString(R.string.ok_text));
        Activity login = until(main, a -> a instanceof LoginActivity && dialog().contains(a.getString(R.string.access_code)), 15000);
        tap(login, login.getString(R.string.ssl_cancel));
        // After login the app resumes the subscription: it opens SubscribeActivity with the chosen
        // plan in the "userGroupInfo" extra.
        Activity subscribe = until(login(login, "maria@exemplo.com.br", "senha123"), a -> a instanceof SubscribeActivity, 15000);
        assertEquals("Plano Essencial", ((UserGroupInfo) subscribe.getIntent().getSerializableExtra("userGroupInfo")).name);
    }

    @Test
    public void signOutFromMenu() throws Exception {
        // Host.login signs in before launch, so main starts with a session and waits for the exit
        // entry.
        Host.login("maria@exemplo.com.br", "senha123");
        Activity main = main();
        tap(main, main.getString(R.string.exit));
        // Exit must clear the cookie and bring back the guest menu with the login entry.
        Activity guest = until(main, a -> a instanceof MainActivity && !HttpRequester.haveCookies() && menu(a) && shows(a, a.getString(R.string.login_str)), 15000);
        assertFalse(shows(guest, "Maria Silva"));
    }

    // ---------------------------------------------------------------- helpers

    /** The login screen reached from the main screen's menu, with the access code prompt it opens dismissed. */
    static Activity loginScreen() throws Exception {
        Activity main = main();
        tap(main, main.getString(R.string.login_str));
        Activity login = until(main, a -> a instanceof LoginActivity && dialog().contains(a.getString(R.string.access_code)), 15000);
        // The prompt is dismissed with the button labelled by ssl_cancel, and the settle lets it
        // close before the screen is used.
        tap(login, login.getString(R.string.ssl_cancel));
        Host.settle(100);
        return login;
    }

    static Activity registrationForm() throws Exception {
        Activity login = loginScreen();
        click(login.findViewById(R.id.login_create_account_btn));
        // The form counts as reached only when its layout exists and is shown, so a hidden layout
        // does not pass.
        return until(login, a -> a.findViewById(R.id.edit_user_form_layout) != null && a.findViewById(R.id.edit_user_form_layout).isShown(), 15000);
    }

    static void confirmEmail(Activity login, String code, String password) {
        // Opens the confirm-email dialog and fills it from the latest dialog. It submits without
        // waiting for the answer.
        click(login.findViewById(R.id.login_confirm_email_btn));
        Dialog d = ShadowDialog.getLatestDialog();
        ((CustomInputField) d.findViewById(R.id.edit_text_email_code)).getTextInputField().setText(code);
        ((CustomInputField) d.findViewById(R.id.edit_text_password)).getTextInputField().setText(password);
        click(d.findViewById(R.id.ok_button));
    }

    /**
     * The same password goes into both password fields, so only the e-mail confirmation can
     * differ.
     */
    static void fill(Activity form, String name, String email, String emailConfirmation, String password) {
        type(form, R.id.edit_user_name, name);
        type(form, R.id.edit_user_email, email);
        type(form, R.id.edit_user_email_confirm, emailConfirmation);
        type(form, R.id.edit_user_password, password);
        type(form, R.id.edit_user_pass_confirm, password);
    }

    /** The input of the custom field under this label. */
    static CustomInputField customField(Activity form, String label) {
        // Each custom field is a label TextView followed directly by its input, so the input is
        // the child at i + 1. endsWith lets a prefix such as a required marker come before the
        // label.
        ViewGroup fields = form.findViewById(R.id.edit_user_custom_layout);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof TextView && ((TextView) fields.getChildAt(i)).getText().toString().endsWith(label)) {
                return fields.getChildAt(i + 1).findViewById(R.id.edit_text);
            }
        }
        // If no label matches, the helper fails with an AssertionError naming the missing field.
        throw new AssertionError("no field " + label);
    }

    static void acceptTerms(Activity form) throws Exception {
        click(form.findViewById(R.id.edit_user_sevice_terms_check));
        // The terms dialog is recognised by the terms-of-service string in capitals, and OK
        // accepts the terms.
        until(form, a -> dialog().contains(a.getString(R.string.terms_of_service).toUpperCase()), 5000);
        tap(form, form.getString(R.string.ok_text));
    }

    /** The main screen as start-up leads to it. */
    static Activity main() throws Exception {
        // The app is launched as from the launcher. Because menu opens the drawer inside the
        // condition, the drawer is reopened on every check; up to 30000 ms are allowed.
        Activity splash = Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return until(splash, a -> a instanceof MainActivity && menu(a) && shows(a, a.getString(R.string.notifications))
                && shows(a, a.getString(HttpRequester.haveCookies() ? R.string.exit : R.string.login_str)), 30000);
    }

    /** Opens the navigation menu; true once it is open. */
    static boolean menu(Activity a) {
        DrawerLayout drawer = a.findViewById(R.id.main_drawer_layout);
        // The drawer opens without animation, so isDrawerOpen can already be true on the same
        // check.
        drawer.openDrawer(a.findViewById(R.id.main_navigation_menu), false);
        return drawer.isDrawerOpen(a.findViewById(R.id.main_navigation_menu));
    }

    /** Types e-mail and password on the login screen and taps Entrar; the screen that follows. */
    static Activity login(Activity login, String email, String password) throws Exception {
        // Earlier dialogs are forgotten first, so a dialog from a previous step cannot count as
        // this login's answer.
        ShadowDialog.reset();
        type(login, R.id.login_email_field, email);
        type(login, R.id.login_pass_field, password);
        click(login.findViewById(R.id.login_enter_button));
        // The wait ends when the screen leaves LoginActivity or any dialog shows, so both a
        // successful and a failed login return.
        return until(login, a -> !(a instanceof LoginActivity) || !dialog().isEmpty(), 15000);
    }

    /** Host.follow, telling what is shown when the screen is not reached. */
    static Activity until(Activity a, java.util.function.Predicate<Activity> until, long millis) throws Exception {
        // The one-element array records the last activity the condition saw, because the lambda
        // cannot assign a local variable.
        Activity[] last = {a};
        try {
            // last[0] is set before the condition runs, so on a timeout it holds the activity that
            // failed the check.
            return Host.follow(a, x -> until.test(last[0] = x), millis);
        } catch (AssertionError e) {
            // On timeout, the screen's texts and the dialog's texts are appended to the failure
            // message.
            throw new AssertionError(e.getMessage() + "\n" + text(last[0].getWindow().getDecorView()) + "\ndialog: " + dialog());
        }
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
        // Only the latest dialog is read, and only while it is showing. Its texts are joined by
        // newlines, so contains checks can span its views.
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    static boolean shows(Activity a, String text) {
        // The search starts at the window's decor view, so toolbar and drawer texts count too.
        return find(a.getWindow().getDecorView(), text) != null;
    }

    static String text(View v) {
        List<String> out = new ArrayList<>();
        // Host.texts fills the list, and the texts are joined by newlines for messages and
        // contains checks.
        Host.texts(v, out);
        return String.join("\n", out);
    }

    static View find(View v, String text) {
        // A hidden view ends the search for its whole subtree.
        if (!v.isShown()) return null;
        // contentEquals requires the whole text to match, not just part of it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search is depth-first, so the first match in child order wins.
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown view with this text, in the dialog shown last or else in the activity. */
    static void tap(Activity a, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so a label that appears both in the dialog and on
        // the screen behind it taps the dialog.
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        if (v == null) v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " on " + a, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The click goes to the nearest ancestor that has a click listener, since the matched
        // label itself may have none.
        v.performClick();
    }
}
