/*
 * Hosts a web page in a WebView as a player screen, with an optional program guide overlay and a
 * panel naming the cast device in use. Setters store the URL, guide, index, listeners and page
 * config that onCreateView reads, so they must be called before the view is created. onCreateView
 * configures the WebView, wires the fullscreen chrome client and the page client, applies the
 * current cast state and loads the URL with the stored cookies. The WebView starts hidden and is
 * shown either by the chrome client on the first full load or by showCastState when not connected.
 * The playback methods of PlayerControl are empty or return 0.
 */
package com.telraren.eitvplay.player.webview;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Guide;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.player.cast.CastController;
import com.telraren.eitvplay.player.ui.ProgressListener;
import com.telraren.eitvplay.player.control.PlayerCallback;
import com.telraren.eitvplay.player.control.PlayerControl;
import com.telraren.eitvplay.userinterface.html.HtmlWebViewClient;
import com.telraren.eitvplay.userinterface.html.UrlListener;
import com.telraren.eitvplay.userinterface.widgets.EpgNavigationWidget;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends BaseFragment implements PlayerControl, ProgressListener {

    private WebView webView;

    private View castMiniView;

    private AppCompatTextView statusText;
    private ProgressBar loadingBar;

    private EpgNavigationWidget epgWidget;
    private ProgressListener epgListener;
    private int epgIndex;
    private Guide guide;

    private FullscreenChromeClient chromeClient;

    private UrlListener pageConfig;

    private String url;

    private PlayerCallback playerCallback;

    /**
     * Returns the class's fully qualified name, so every instance shares the same tag.
     */
    public String getFragmentTag() {
        return WebViewFragment.class.getName();
    }

    public void setEpgIndex(int epgIndex) {
        this.epgIndex = epgIndex;
    }

    public void setGuide(Guide guide) {
        this.guide = guide;
    }

    public void setEpgListener(ProgressListener epgListener) {
        this.epgListener = epgListener;
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void setPageConfig(UrlListener config) {
        pageConfig = config;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.eitv_player_webview_layout, container, false);
        webView = rootView.findViewById(R.id.webview_player_webview);

        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Lets the page start media without a tap on API 17 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Remote debugging of page content is on only when the application info carries the
        // debuggable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(
                    (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        // Hidden until the chrome client sees the first full load or showCastState reports no cast
        // connection.
        webView.setVisibility(View.GONE);

        statusText = rootView.findViewById(R.id.media_payer_casting_text);
        castMiniView = rootView.findViewById(R.id.castMiniController);
        loadingBar = rootView.findViewById(R.id.loading_cast);
        loadingBar.setVisibility(View.GONE);

        // Theme colors are parsed from the instance's primary font and background strings;
        // Color.parseColor throws IllegalArgumentException on a malformed value.
        if (getInstance() != null && ThemeUtils.isThemeEnabled()) {
            int foregroundColor = Color.parseColor(getInstance().instanceInfo.color_primary_font);
            int backgroundColor = Color.parseColor(getInstance().instanceInfo.color_primary_bg);
            statusText.setTextColor(foregroundColor);
            statusText.setBackgroundColor(backgroundColor);
            loadingBar.getIndeterminateDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        // The guide widget is set up only if setGuide was called before the view was created; its
        // clicks go to the listener given to setEpgListener.
        if (guide != null) {
            epgWidget = rootView.findViewById(R.id.epg_navigation_layout);
            epgWidget.applyInstanceColors(getInstance());
            epgWidget.setIsMultiEpgEnabled(true);
            epgWidget.setEnableHideTimer(true);
            epgWidget.setEpgNavigationClickListener(epgListener);
            epgWidget.setEpgGuide(guide);
            epgWidget.setCurrentIndex(epgIndex);
        }

        FragmentActivity activity = getActivity();
        if (activity != null){
            // No progress view is passed, so on load the chrome client only changes the WebView's
            // own visibility.
            chromeClient = new FullscreenChromeClient(activity, null);
            // The guide widget becomes the overlay moved into the fullscreen video container.
            if (epgWidget != null) chromeClient.setOverlayView(epgWidget);

            HtmlWebViewClient webViewClient = new HtmlWebViewClient(getInstance(), null, pageConfig);

            webView.setWebChromeClient(chromeClient);
            webView.setWebViewClient(webViewClient);

            CastController castController = CastController.getInstance();
            // Applies the current cast state at once, which also sets the WebView's visibility and
            // reloads it.
            showCastState(castController.isConnected(), castController.getDeviceName());
        }

        CookieManager.getInstance();

        // The cookie string is sent as a request header on this initial load only.
        Map<String, String> parmap = new HashMap<>();
        parmap.put("Cookie", HttpRequester.getCookies());

        // For one server name, cookies are also stored in the WebView's cookie store for a fixed
        // host, one entry per ';' segment: "a=1; b=2" yields "a=1" and " b=2". Third-party cookies
        // are then accepted on API 21 and up.
        if (HttpRequester.SERVER.equals("kryptool")){
            String cookies = HttpRequester.getCookies();
            if(cookies != null && !cookies.isEmpty()) {
                String[] split = cookies.split(";");
                CookieManager cookieManager = CookieManager.getInstance();
                for (String s : split) {
                    cookieManager.setCookie("https://app.webplayer.example", s);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.loadUrl(url, parmap);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the URL and tears down the WebView, wiping its cache, disk files included, before
        // destroying it.
        url = null;
        if (webView != null){
            webView.clearCache(true);
            webView.destroy();
            webView = null;

        }

        loadingBar = null;

        clearViews(castMiniView);
        clearViews(statusText);
        castMiniView = null;
        statusText = null;
    }

    @Override
    public void setLoading(boolean loading) {
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCastState(boolean connected, String device) {
        try {
            if (connected) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(String.format("%s: %s", getString(R.string.broadcasting_to), device));
                castMiniView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.GONE);
                castMiniView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);
            }
            webView.reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        // Runs stop, which does nothing here, then reports the cast as stopped to the callback if
        // one is set.
        stop();
        if (playerCallback != null) playerCallback.onCastStopped();
    }

    @Override
    public void onPlayerStateChanged(int playerState, int stateDetail) {
        if (epgWidget != null) {
            // State value 2 shows the guide where it already sits. Any other state detaches it
            // from its current parent, which may be the fullscreen container, and re-adds it
            // hidden to the root, which must be a FrameLayout.
            if (playerState == 2) {
                epgWidget.setVisibility(View.VISIBLE);
            } else {
                if (epgWidget.getParent() != null)
                    ((ViewGroup) epgWidget.getParent()).removeView(epgWidget);

                ((FrameLayout) rootView).addView(epgWidget);
                epgWidget.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getDuration() {
        // No duration or position is tracked for web playback, so both getters report 0.
        return 0;
    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public void seekTo(long position) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void stop() {

    }
}
