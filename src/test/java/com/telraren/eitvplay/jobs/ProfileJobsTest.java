/*
 * Robolectric tests that sign in before each test, open the account screen from the main
 * activity's menu and drive its entries: profile editing, followed channels, achievements,
 * leaderboard, donations, plans, rentals, terms and sign-out. Nearly every test begins with
 * profile(), which stores the main activity in the shared main field and waits until the account
 * screen shows the signed-in user's name. Helpers imported from LoginJobsTest and AppScreen do the
 * tapping, typing and polling. Entries that leave the screen are checked by assertUrl, which reads
 * the result the screen finished with and hands it back to the stored main activity, so profile()
 * must run before it.
 */
package com.telraren.eitvplay.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.UserConfigActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.telraren.eitvplay.jobs.AppScreen.click;
import static com.telraren.eitvplay.jobs.LoginJobsTest.acceptTerms;
import static com.telraren.eitvplay.jobs.LoginJobsTest.customField;
import static com.telraren.eitvplay.jobs.LoginJobsTest.dialog;
import static com.telraren.eitvplay.jobs.LoginJobsTest.error;
import static com.telraren.eitvplay.jobs.LoginJobsTest.main;
import static com.telraren.eitvplay.jobs.LoginJobsTest.menu;
import static com.telraren.eitvplay.jobs.LoginJobsTest.shows;
import static com.telraren.eitvplay.jobs.LoginJobsTest.tap;
import static com.telraren.eitvplay.jobs.LoginJobsTest.type;
import static com.telraren.eitvplay.jobs.LoginJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, opened from the main screen's menu as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Set by profile() and by leaderboardRanksUsers; assertUrl delivers results to it and the
     * sign-out test polls through it, so it must be assigned before either of those runs.
     */
    private Activity main;

    @Before
    public void signIn() throws Exception {
        // Cookies left by an earlier test are dropped before signing in again, so every test
        // starts from the same single signed-in session.
        HttpRequester.cleanCookies();
        Host.login("maria@exemplo.com.br", "senha123");
    }

    @Test
    public void profileMenuShowsUserAndEntries() throws Exception {
        Activity profile = profile();
        // The first five entries are literal menu labels; the last three come from string
        // resources, so they follow whatever text those resources hold.
        for (String entry : new String[]{"Canais", "Conquistas", "Planos", "Aluguéis e compras", "Doações",
                profile.getString(R.string.lbl_edit_profile), profile.getString(R.string.show_terms), profile.getString(R.string.exit)}) {
            // The entry is the assertion message, so a failure names the missing label.
            assertTrue(entry, shows(profile, entry));
        }
        // The points line is the user's count followed by the localized suffix, e.g. "15 " plus
        // the points_count string.
        assertTrue(shows(profile, "15 " + profile.getString(R.string.points_count)));
    }

    @Test
    public void editProfileSavesFields() throws Exception {
        Activity profile = profile();
        tap(profile, profile.getString(R.string.lbl_edit_profile));
        // The user's email appearing is the sign that the edit form has loaded and filled its
        // fields.
        until(profile, a -> shows(a, "maria@exemplo.com.br"), 10000);
        // A password typed without its confirmation must make the send set the confirmation error
        // on the confirmation field instead of saving.
        type(profile, R.id.edit_user_password, "nova1234");
        click(profile.findViewById(R.id.edit_user_send_button));
        assertEquals(profile.getString(R.string.wrong_password_confirmation), String.valueOf(error(profile, R.id.edit_user_pass_confirm)));
        // The password is cleared so the second send changes only the phone.
        type(profile, R.id.edit_user_password, "");
        // nanoTime modulo 10,000,000 keeps at most seven digits, so each run saves a new value;
        // e.g. a nanoTime ending in 123456789 gives "11 93456789". Reloading this exact value
        // below proves the save took effect.
        String phone = "11 9" + System.nanoTime() % 10000000;
        customField(profile, "Telefone").getTextInputField().setText(phone);
        // The terms are accepted before the send that is expected to succeed.
        acceptTerms(profile);
        click(profile.findViewById(R.id.edit_user_send_button));
        until(profile, a -> dialog().contains(a.getString(R.string.edit_success)), 10000);
        // A successful save sets result code 4200 while the account screen stays open, since the
        // test keeps tapping it afterwards.
        assertEquals(4200, shadowOf(profile).getResultCode());
        tap(profile, profile.getString(R.string.ok_text));
        until(profile, a -> shows(a, a.getString(R.string.lbl_edit_profile)), 10000);
        tap(profile, profile.getString(R.string.lbl_edit_profile));
        // Reopening the form must show the phone saved above, proving it outlived the form being
        // closed.
        until(profile, a -> shows(a, "maria@exemplo.com.br") && customField(a, "Telefone").getText().equals(phone), 10000);
    }

    @Test
    public void myChannelsOpenTheChannel() throws Exception {
        Activity profile = profile();
        tap(profile, "Canais");
        // The followed list may hold either channel, so the test waits for whichever appears.
        until(profile, a -> shows(a, "TV Foco") || shows(a, "Jovens em Foco"), 10000);
        // The channel shown picks the expected id: "TV Foco" maps to channels/1, otherwise "Jovens
        // em Foco" to channels/2; if both are shown, "TV Foco" wins.
        String[] followed = shows(profile, "TV Foco") ? new String[]{"TV Foco", "1"} : new String[]{"Jovens em Foco", "2"};
        // Going back must restore the menu, and reopening must load the list a second time before
        // a channel is tapped.
        profile.onBackPressed();
        until(profile, a -> shows(a, "Conquistas") && shows(a, "Canais"), 10000);
        tap(profile, "Canais");
        until(profile, a -> shows(a, followed[0]), 10000);
        tap(profile, followed[0]);
        // Tapping a channel finishes the account screen with the url channels/<id>.
        assertUrl(profile, "channels/" + followed[1]);
    }

    @Test
    public void achievementCertificateDownloads() throws Exception {
        Activity profile = profile();
        // Write permission is granted up front so the download is not held back by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(profile, "Conquistas");
        until(profile, a -> shows(a, "Primeira aula") && shows(a, "Comentarista"), 10000);
        tap(profile, "Primeira aula");
        // The download button is checked for both presence and visibility, since findViewById is
        // null until the detail is inflated.
        until(profile, a -> a.findViewById(R.id.achievement_detail_download) != null && a.findViewById(R.id.achievement_detail_download).isShown(), 10000);
        click(profile.findViewById(R.id.achievement_detail_download));
        DownloadManager downloads = (DownloadManager) profile.getSystemService(Context.DOWNLOAD_SERVICE);
        // The last enqueued request is taken (index requestCount - 1), so earlier downloads in the
        // same app don't affect the check.
        DownloadManager.Request request = shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
        // The URI is the assertion message, so a failure shows the URL that was actually
        // requested.
        assertTrue(shadowOf(request).getUri().toString(), shadowOf(request).getUri().toString().endsWith("users/1/achievements/1.pdf"));
    }

    @Test
    public void leaderboardRanksUsers() throws Exception {
        // The leaderboard is reached straight from the main screen here, without the account
        // screen.
        main = main();
        tap(main, "Classificação");
        until(main, a -> shows(a, "Maria Silva") && shows(a, "João Souza"), 10000);
    }

    @Test
    public void profileShowsRankAndOpensTheLeaderboard() throws Exception {
        Activity profile = profile();
        TextView rank = profile.findViewById(R.id.profile_rank);
        // The rank text must be "#" followed by digits, e.g. "#3"; "#" alone or "3" fails.
        assertTrue(rank.isShown() && rank.getText().toString().matches("#\\d+"));
        tap(profile, "Classificação");
        until(profile, a -> shows(a, "Maria Silva") && shows(a, "João Souza"), 10000);
    }

    @Test
    public void donationHistory() throws Exception {
        Activity profile = profile();
        tap(profile, "Doações");
        until(profile, a -> shows(a, "Doação para a missão") && shows(a, "Oferta do culto"), 10000);
    }

    @Test
    public void myPlansOpenThePlan() throws Exception {
        Activity profile = profile();
        tap(profile, "Planos");
        until(profile, a -> shows(a, "Plano Essencial") && shows(a, "Anual"), 10000);
        tap(profile, "Plano Essencial");
        Intent started = shadowOf(profile).getNextStartedActivity();
        // Everything up to the last dot is stripped, so only the simple class name is compared and
        // the package is not checked.
        assertEquals("UserGroupActivity", started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }

    @Test
    public void myRentalsPlayTheMedia() throws Exception {
        Activity profile = profile();
        tap(profile, "Aluguéis e compras");
        until(profile, a -> shows(a, "Culto de celebração (aluguel)"), 10000);
        tap(profile, "Culto de celebração (aluguel)");
        Intent started = shadowOf(profile).getNextStartedActivity();
        // Same short-name comparison: the rental must start the player activity.
        assertEquals("EitvPlayerActivity", started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }

    @Test
    public void termsOfService() throws Exception {
        Activity profile = profile();
        tap(profile, profile.getString(R.string.show_terms));
        // The upper-cased title and the body text must be present, and no raw "<p>" may remain,
        // which shows the HTML was rendered instead of displayed as markup; the dialog text is the
        // assertion message.
        assertTrue(dialog(), dialog().contains(profile.getString(R.string.terms_of_service).toUpperCase()) && dialog().contains("Conteúdo de demonstração do portal.") && !dialog().contains("<p>"));
    }

    @Test
    public void logoutFromProfileSignsOut() throws Exception {
        Activity profile = profile();
        tap(profile, profile.getString(R.string.exit));
        // assertUrl also hands the signout result to the main activity, which the wait below
        // depends on.
        assertUrl(profile, "signout");
        // Polls for up to 15 s until the main screen is back with no cookies left and shows the
        // login entry.
        until(main, a -> a instanceof MainActivity && !HttpRequester.haveCookies() && menu(a) && shows(a, a.getString(R.string.login_str)), 15000);
    }

    /** The profile as MainActivity opens it from its menu's "Minha conta". */
    private Activity profile() throws Exception {
        // Stored in the field so assertUrl and the sign-out test can reach the main activity
        // later.
        main = main();
        tap(main, main.getString(R.string.my_account));
        // The activity that until returns, once it is a UserConfigActivity showing the user's name
        // within 15 s, is the profile.
        return until(main, a -> a instanceof UserConfigActivity && shows(a, "Maria Silva"), 15000);
    }

    /** The profile closed with result 4100 and this url, handed back to the main screen as Android does. */
    private void assertUrl(Activity profile, String url) {
        ShadowActivity shadow = shadowOf(profile);
        // The account screen must have finished itself, not merely started another screen.
        assertTrue(profile.isFinishing());
        assertEquals(4100, shadow.getResultCode());
        assertEquals(url, shadow.getResultIntent().getStringExtra("url"));
        // The result is delivered under the profile's own starting intent, as Android routes an
        // activity result back to its caller; without this the main activity would never act on
        // the url.
        shadowOf(main).receiveResult(profile.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
