/*
 * Checks how the app's WebViews treat links, certificate errors and pages. Four cases are covered:
 * a plan's description page, a urls item shown in the main screen, a mail link, and a full-screen
 * page in WebViewActivity. Robolectric's WebView renders nothing, so each test reads what was
 * loaded through ShadowWebView and calls the WebViewClient's shouldOverrideUrlLoading or
 * onReceivedSslError directly. Links under the server's base URL stay in the app: either they load
 * in the same view with the session cookie, or they end the activity with a result Intent that
 * carries the path. Other links leave through an ACTION_VIEW Intent.
 */
package com.telraren.eitvplay.jobs;

import android.app.Activity;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.Host;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.activities.UserGroupActivity;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewFragment;
import com.telraren.eitvplay.userinterface.html.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.telraren.eitvplay.jobs.AppScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlJobsTest {

    @Test
    public void planDescriptionPageKeepsPortalLinksAndOpensOthersOutside() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        PlansJobsTest.plans(main, "PLANO ESSENCIAL");
        tap(main, "PLANO ESSENCIAL");
        Activity plan = until(main, UserGroupActivity.class, "Plano Essencial");
        // A short settle lets the description page reach its WebView before the shadow is read.
        Host.settle(300);
        WebView page = first(plan.getWindow().getDecorView(), WebView.class);
        // The description is loaded as data with a base URL rather than fetched, so its HTML can
        // be checked directly.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Acesso a <b>todas</b> as aulas gravadas."));
        String base = Host.server().baseUrl();
        WebViewClient links = shadowOf(page).getWebViewClient();
        // A link outside the base URL is not loaded in place.
        links.shouldOverrideUrlLoading(page, "https://www.bibliaonline.com.br/acf/jo/1");
        Intent outside = shadowOf(plan).getNextStartedActivity();
        // The activity instead starts an ACTION_VIEW Intent with that exact URL as its data.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.bibliaonline.com.br/acf/jo/1", outside.getDataString());
        // A base-URL page link such as urls/2 loads in the same WebView.
        links.shouldOverrideUrlLoading(page, base + "urls/2");
        assertEquals(base + "urls/2", shadowOf(page).getLastLoadedUrl());
        // The load carries a Cookie header with remember_token_cloud, so the page is fetched
        // within the user's session.
        assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("Cookie").contains("remember_token_cloud="));
        // A base-URL link to an app screen is not loaded in the view.
        links.shouldOverrideUrlLoading(page, base + "channels/1");
        // It ends the activity with result code 1200, and the path "/channels/1" is put in the
        // "url" extra.
        assertEquals(1200, shadowOf(plan).getResultCode());
        assertEquals("/channels/1", shadowOf(plan).getResultIntent().getStringExtra("url"));
        assertTrue(plan.isFinishing());
    }

    @Test
    public void urlsItemOpensItsPageInTheMainScreen() throws Exception {
        MainActivity main = start(null);
        main.onUrlSelected("urls/1");
        // The fragment must be resumed before its view is searched for the WebView.
        until(() -> content(main) instanceof HtmlWebViewFragment && content(main).isResumed(), 10000);
        WebView page = first(content(main).getView(), WebView.class);
        String url = Host.server().baseUrl() + "urls/1";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView loads nothing: the page is fetched as it would, and its links are tapped.
        Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
        while (links.find()) shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new URL(new URL(url), links.group(1)).toString());
        // Of all the links, the last one loaded in the view is urls/2, and one of them started the
        // player with media id "1".
        assertEquals(Host.server().baseUrl() + "urls/2", shadowOf(page).getLastLoadedUrl());
        assertEquals("1", ((GeneralMediaInfo) started(main).getSerializableExtra("media_info")).id);
    }

    @Test
    public void mailLinkNamingThePortalOpensOutside() throws Exception {
        MainActivity main = start(null);
        main.onUrlSelected("urls/1");
        until(() -> content(main) instanceof HtmlWebViewFragment && content(main).isResumed(), 10000);
        WebView page = first(content(main).getView(), WebView.class);
        // Although the address shares the portal's name, the mailto link is not kept in the view.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:secretaria@demoportal.org.br");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The link is passed on unchanged as the data of an ACTION_VIEW Intent.
        assertEquals("mailto:secretaria@demoportal.org.br", mail.getDataString());
    }

    @Test
    public void fullScreenPageAsksOnBadCertificateAndReturnsPortalLinks() throws Exception {
        MainActivity main = start("maria@exemplo.com.br");
        String url = Host.server().baseUrl() + "pages/1/play";
        main.openWebView(url, EitvApplication.getInstance().getCurrentInstance());
        // openWebView starts WebViewActivity, and follow waits for that activity to become
        // current.
        WebViewActivity web = (WebViewActivity) Host.follow(main, a -> a instanceof WebViewActivity, 10000);
        WebView page = first(web.getWindow().getDecorView(), WebView.class);
        ShadowWebView shadow = shadowOf(page);
        assertEquals(url, shadow.getLastLoadedUrl());
        List<String> answers = new ArrayList<>();
        // The handler records each answer in order, so the test can tell which choice the dialog
        // passed on.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // The SslError argument is null; only the dialog text and the handler's answer are
        // checked.
        shadow.getWebViewClient().onReceivedSslError(page, handler, null);
        assertTrue(dialog().contains("O certificado de segurança do site não é válido. Deseja continuar?"));
        tapDialog("Não");
        shadow.getWebViewClient().onReceivedSslError(page, handler, null);
        tapDialog("Sim");
        // "Não" must call cancel, and a second error answered with "Sim" must call proceed, so the
        // recorded order is cancel, then proceed.
        assertEquals(List.of("cancel", "proceed"), answers);
        // From the full-screen page, a base-URL video link also ends the activity.
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, Host.server().baseUrl() + "videos/2");
        // The result code here is 3100, not the plan page's 1200, and the extra carries the path
        // "/videos/2".
        assertEquals(3100, shadowOf(web).getResultCode());
        assertEquals("/videos/2", shadowOf(web).getResultIntent().getStringExtra("url"));
    }
}
