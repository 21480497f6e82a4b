/*
 * Routes every link a WebView tries to open, in one of three ways. A URL whose host is neither the
 * API server nor the instance domain opens in another app through an ACTION_VIEW intent. An
 * internal URL whose path starts with "urls" loads in the same WebView with the session Cookie
 * header and is added to the history. Any other internal URL has its path handed to the
 * UrlListener. The client also shows and hides the shared progress view around loads, and asks the
 * user through a dialog whether to continue after an SSL error.
 */
package com.telraren.eitvplay.userinterface.html;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.dialogs.DialogHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 *
 * {@link android.webkit.WebViewClient} with the ability to handle links on the webview
 *
 */
public class HtmlWebViewClient extends WebViewClient {

    /**
     * Comes from the instance, or is empty when the instance is null; an empty domain turns off
     * the domain match in isInternalUrl.
     */
    private String domain;
    /**
     * Only the host part of this and httpsAddress is used, to recognise links to the API server.
     */
    private String httpAddress;
    private String httpsAddress;

    //For the progress dialog
    private View progressView;

    //To feed back the fragment when dealing with new links
    private UrlListener listener;

    /**
     * URLs loaded in place through "urls" paths, in load order, duplicates kept;
     * HtmlWebViewFragment trims the last entry on back navigation.
     */
    private LinkedList<String> history;

    private Instance instance;

    /**
     * Returns the live list itself, so callers that remove entries change the client's state.
     */
    public LinkedList<String> getHistory() {
        return history;
    }

    /**
     * Instance, progressView and listener may each be null; every use of them is guarded.
     */
    public HtmlWebViewClient(Instance instance, View progressView, UrlListener listener) {
        this.domain = (instance != null) ? instance.instanceInfo.domain : "";
        this.httpAddress = HttpRequester.SERVER_ADDR_HTTP;
        this.httpsAddress = HttpRequester.SERVER_ADDR_HTTPS;
        this.instance = instance;
        this.progressView = progressView;
        this.listener = listener;
        this.history = new LinkedList<String>();
    }

    /**
     * Runs for every finished page, including ones the fragment loads directly, so the progress
     * view never stays up after a load completes.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if(progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {

        // Without a context no dialog can be shown, so the method returns before deciding anything
        // on the handler.
        if(view.getContext() == null){
            return;
        }

        // The handler must get exactly one of proceed or cancel; the OK and Cancel buttons each
        // run one of these two runnables.
        Runnable okRunnable = new Runnable() {
            @Override
            public void run() {
                handler.proceed();
            }
        };

        Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                handler.cancel();
            }
        };

        String message = view.getContext().getString(R.string.notification_error_ssl_cert_invalid);

        DialogHelper.showOkCancelDialog(view.getContext(), instance, "",
                message, okRunnable, cancelRunnable,
                true, true);
    }

    /**
     * Always returns true, so the WebView never follows a link on its own: each URL is sent out,
     * loaded here explicitly, or passed to the listener.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if(!isInternalUrl(url)) {

            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }

            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Cookie", HttpRequester.getCookies());

            // For that one server name, the session cookies are copied into the WebView's
            // CookieManager for a fixed partner origin, one segment at a time, since setCookie
            // takes one cookie per call; "a=1; b=2" becomes "a=1" and " b=2", leading space kept.
            if (HttpRequester.SERVER.equals("kryptool")) {
                String cookies = HttpRequester.getCookies();
                if (cookies != null && !cookies.isEmpty()) {
                    String[] parts = cookies.split(";");
                    CookieManager cookieManager = CookieManager.getInstance();
                    for (String part : parts) {
                        cookieManager.setCookie("https://app.partner.example", part);
                    }
                }

                // Third-party cookies are set per WebView, and the call exists only from API 21.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptThirdPartyCookies(view, true);
                }
            }

            // The URL opens outside this WebView, so the progress view is hidden at once.
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }

            // If no installed app handles the URI, startActivity throws.
            view.getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();

            // Empty tokens are skipped, so "/urls/12" gives "urls" first; a null path becomes "",
            // gives no token, and falls through to the listener.
            StringTokenizer tokenizer = new StringTokenizer(path != null ? path : "", "/", false);
            String folderType = null;
            if (tokenizer.hasMoreTokens()) {
                folderType = tokenizer.nextToken();
            }

            //Paths starting with "urls" are loaded in this webview
            if (folderType != null && folderType.equals("urls")) {
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }

                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Cookie", HttpRequester.getCookies());

                if (HttpRequester.SERVER.equals("kryptool")) {
                    String cookies = HttpRequester.getCookies();
                    if (cookies != null && !cookies.isEmpty()) {
                        String[] parts = cookies.split(";");
                        CookieManager cookieManager = CookieManager.getInstance();
                        for (String part : parts) {
                            cookieManager.setCookie("https://app.partner.example", part);
                        }
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptThirdPartyCookies(view, true);
                    }
                }
                // Loads through the WebView with the Cookie header; onPageFinished hides the
                // progress view afterwards.
                view.loadUrl(url, extraHeaders);
                history.add(url);
            } else {
                //For anything else, let the listener take the proper actions
                if (listener != null) {
                    // The listener gets only the path, e.g. "/page/7" from a full internal URL,
                    // never the scheme, host or query.
                    listener.onUrlSelected(path);
                }
            }
        }
        return true;
    }

    /**
     * A path starting with a single "/" is internal. A protocol-relative "//host/x" goes on to the
     * host check. A URL with no host, such as "about:blank", counts as external.
     */
    private boolean isInternalUrl(String url) {
        if (url.startsWith("/") && !url.startsWith("//")) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        // The domain may be a bare host with no scheme, which parses with a null host, so the raw
        // string is used instead.
        String domainHost = Uri.parse(domain).getHost();
        if (domainHost == null) {
            domainHost = domain;
        }
        // The leading dot makes subdomains of the domain match, while a host that merely ends with
        // the same letters does not.
        return host.equalsIgnoreCase(Uri.parse(httpAddress).getHost())
                || host.equalsIgnoreCase(Uri.parse(httpsAddress).getHost())
                || (!domainHost.isEmpty() && (host.equalsIgnoreCase(domainHost)
                        || host.toLowerCase().endsWith("." + domainHost.toLowerCase())));
    }
}
