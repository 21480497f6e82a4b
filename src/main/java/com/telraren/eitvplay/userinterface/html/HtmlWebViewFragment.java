/*
 * Shows either a remote URL or a fragment of HTML in a WebView. onCreateView builds the view once,
 * creates an HtmlWebViewClient and a FullscreenChromeClient that share the progress layout,
 * applies configureWebView, and then loads the url if one is set, otherwise the wrapped
 * htmlContent. setUrl, setHtmlContent, setListener and setFullWidth must be called before
 * onCreateView, and setRefreshLayout before onStart, to take effect. Back presses first leave
 * fullscreen video, then step back through the WebView. Pull-to-refresh is enabled only while the
 * page is scrolled to the top.
 */
package com.telraren.eitvplay.userinterface.html;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.player.webview.FullscreenChromeClient;
import com.telraren.eitvplay.fragments.BaseMediaFragment;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class is used to render html documents or internet url in a {@link WebView}.
 *
 */
public class HtmlWebViewFragment extends BaseMediaFragment {

    //The webview object
    private WebView webView;
    //Handles link clicks and keeps the history of loaded urls
    private HtmlWebViewClient webViewClient;
    /**
     * Kept so handleBackPress can ask whether video is fullscreen and leave that mode.
     */
    private FullscreenChromeClient chromeClient;

    /**
     * Optional and set by the host; when it is null, onStart and onStop skip the scroll handling.
     */
    private SwipeRefreshLayout refreshLayout;

    //The progress layout shown while loading
    private View progressLayout;
    private ProgressBar progressBar;

    //The url to load on this fragment
    private String url;
    //The html to show on this fragment
    private String htmlContent;

    //The UrlListener to deal with new link clicks
    private UrlListener listener;

    /**
     * Read only in onCreateView, so it must be set before the view is built.
     */
    private boolean fullWidth;

    /**
     * Stored so onStop removes the very instance onStart added.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollListener;

    /**
     * Does the configuration of the {@link WebView}
     * @param activity The activity that is instantiating this Fragment
     * @param webView The the webview that requires the configuration
     * @param client The {@link HtmlWebViewClient} that has the ability to deal with link clicks
     */
    public static void configureWebView(Activity activity, WebView webView, HtmlWebViewClient client,
                                        View progressLayout) {

        // Static so WebViewActivity can reuse the same settings with its own client.
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Added in API 17; lets media start playing without a user tap.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Remote debugging follows the build: it is on only when the app's FLAG_DEBUGGABLE bit is
        // set.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(
                    (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Hands all link handling to the client, which decides whether a link loads here, opens in
        // another app or goes to the listener.
        webView.setWebViewClient(client);

        //An alpha of 1 gives an almost transparent background on the html
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
    }

    //Formats a html document to show on the webview with the character encoding and style tags
    public static void loadHtml(Instance instance, WebView webView, String content){

        String body;
        // With null or empty content the method returns before touching the zoom settings, and the
        // WebView keeps whatever it showed.
        if (content == null || content.isEmpty()) {
            return;
        }else{
            String info = content;
            // The mask drops the alpha byte, e.g. 0xFF333333 becomes 0x333333, giving "#333333".
            int textColor = webView.getResources().getColor(R.color.html_desc_default_text_color) & 0xffffff;
            String colorHEX = "#" + Integer.toHexString(textColor);
            // When theming is on, the instance's body font color replaces the resource color and
            // is placed into the CSS as is.
            if(instance != null && ThemeUtils.isThemeEnabled()) {
                colorHEX = instance.instanceInfo.color_body_font;
            }

            // The content goes into the body unescaped, so its tags render; the CSS styles
            // bordered tables and scales images down to the screen width.
            body = "<html><head><style> body{color: "+
                    colorHEX+
                    "; }.table { width: 100%; max-width: 100%; margin-bottom: 20px; }"+
                    ".table-bordered { border: 1px solid #dddddd; }.table { background-color: transparent; }"+
                    ".table { border-collapse: collapse; border-spacing: 0; }.table thead > tr > th, .table tbody > tr > td"+
                    " { border-color: #e6e6e6 !important; }.table-bordered>thead>tr>th, .table-bordered>thead>tr>td, .table-bordered>tbody>tr>th,"+
                    " .table-bordered>tbody>tr>td, .table-bordered>tfoot>tr>th, .table-bordered>tfoot>tr>td { border: 1px solid #dddddd; }"+
                    ".table>thead>tr>th, .table>thead>tr>td, .table>tbody>tr>th, .table>tbody>tr>td, "+
                    ".table>tfoot>tr>th, .table>tfoot>tr>td { padding: 8px; vertical-align: top; border-top: 1px solid #dddddd; }"+
                    "img{ display: inline; height: auto; max-width: 100%; }"+
                    "</style></head><body>" + info + "</body></html>";
        }



        // configureWebView turned zoom support on; formatted HTML turns it and its controls off
        // again.
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);

        //Loads into the webview with the proper encoding
        webView.loadDataWithBaseURL("", body, "text/html", "UTF-8", "");
    }

    /**
     * Builds the view on the first call and reuses it afterwards; creates the web clients and
     * loads the page.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view built earlier is returned as is, skipping all setup and loading.
        if(rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.web_view_fragment_layout, container, false);

        progressLayout = rootView.findViewById(R.id.web_view_progress_layout);

        progressBar = rootView.findViewById(R.id.web_view_progress_bar);
        initProgressBar(getInstance());

        webView = rootView.findViewById(R.id.web_view_object);

        // Full width replaces the layout params: match the parent's width, wrap the content's
        // height.
        if(fullWidth){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            webView.setLayoutParams(params);
        }

        // The listener is read here, so setListener after this point does not reach the client.
        webViewClient = new HtmlWebViewClient(getInstance(), progressLayout, listener);
        chromeClient = new FullscreenChromeClient(getActivity(), progressLayout);

        configureWebView(getActivity(), webView, webViewClient, progressLayout);
        webView.setWebChromeClient(chromeClient);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Cookie", HttpRequester.getCookies());

        // Same per-server cookie copy as in HtmlWebViewClient, done before the first load so those
        // cookies are present for it.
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
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }
        // When both are set, url takes priority over htmlContent.
        if(webViewClient.getHistory().isEmpty()) {
            if (url != null && !url.isEmpty() ) {
                webView.loadUrl(url, extraHeaders);
            } else {
                loadHtml(getInstance(), webView, htmlContent);
            }
        }else{ //Uses the history
            String history = webViewClient.getHistory().removeLast();
            if(history == null || history.isEmpty()){

                if(url != null && !url.isEmpty()) {
                    webView.loadUrl(url, extraHeaders);
                } else {
                    loadHtml(getInstance(), webView, htmlContent);
                }
            } else{
                webView.loadUrl(history, extraHeaders);
            }
        }

        return rootView;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public void setListener(UrlListener listener) {
        this.listener = listener;
    }

    /**
     * Destroys the WebView and drops the references so the destroyed view is not used again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webView != null)
            webView.destroy();

        webView = null;
        progressLayout = null;
        htmlContent = null;
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(webView != null)
            webView.clearCache(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Adds a scroll listener so swiping down refreshes only at the top: scrollY 0 enables the
     * refresh layout, and any other value such as 120 disables it.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(refreshLayout == null) {
            return;
        }

        // Assigned inside the call so the field holds the same listener that onStop removes.
        refreshLayout.getViewTreeObserver().addOnScrollChangedListener(onScrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if(webView.getScrollY() == 0){
                    refreshLayout.setEnabled(true);
                }else{
                    refreshLayout.setEnabled(false);
                }
            }


        });
    }

    @Override
    public void onStop() {
        // Re-enables the refresh layout after removing the listener, so it is not left disabled
        // after scrolling ended mid-page.
        if(refreshLayout != null) {
            refreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollListener);
            refreshLayout.setEnabled(true);
        }

        super.onStop();
        webView.stopLoading();
    }

    @Override
    public void reload(){
        webView.reload();
    }

    public void initProgressBar(Instance instance) {
        ThemeUtils.tintProgressBar(progressBar, instance);
    }

    /**
     * Returns true when the back press was used here. Fullscreen video is left first, so back
     * closes the video before it changes the page.
     */
    public boolean handleBackPress(){
        if(chromeClient.isFullscreen()){
            chromeClient.onHideCustomView();
            return true;
        }else if(webView != null && webView.canGoBack()){
            webView.goBack();

            // Keeps the client's history in step with the WebView's back stack by dropping the
            // newest entry.
            if(!webViewClient.getHistory().isEmpty()) {
                webViewClient.getHistory().removeLast();
            }
            return true;
        }
        return false;
    }

    /**
     * Must be set before onStart, which is where the scroll listener is attached.
     */
    public void setRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }
}
