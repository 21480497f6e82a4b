/*
 * Shows a single URL from the "url" intent extra in a WebView, themed from the serialized
 * "instance" extra. It reuses HtmlWebViewClient and configureWebView, and also turns on built-in
 * zoom. The activity is the client's UrlListener, so a link the client will not load here ends the
 * activity with result code 3100 and the link's path in the "url" extra.
 */
package com.telraren.eitvplay.userinterface.html;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Envolte a html webview in an activity
 *
 */
public class WebViewActivity extends BaseActivity implements UrlListener {

    private Toolbar toolbar;
    private WebView webView;
    private AppCompatImageButton backBt;


    /**
     * Left empty, so loading changes show nothing here.
     */
    @Override
    public void setLoading(boolean isLoading){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_activity_layout);

        Instance instance = (Instance) getIntent().getSerializableExtra("instance");

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        this.backBt = findViewById(R.id.back_bt);
        this.backBt.setVisibility(View.VISIBLE);
        this.backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Instance current_instance = (Instance) getIntent().getSerializableExtra("instance");
        // Must run after toolbar and backBt are found, since both are tinted with the instance's
        // theme.
        applyInstance(current_instance);

        webView = findViewById(R.id.webview_activity_webview);

        // No progress view is passed; the client checks for null before each use.
        HtmlWebViewClient client = new HtmlWebViewClient(current_instance, null, this);
        HtmlWebViewFragment.configureWebView(this, webView, client, null);
        // Zoom controls are on here, unlike in loadHtml, which turns them off.
        webView.getSettings().setBuiltInZoomControls(true);

        String url = getIntent().getStringExtra("url");

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Cookie", HttpRequester.getCookies());

        // Copies the session cookies per server, as in the fragment, before the load below.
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
        webView.loadUrl(url, extraHeaders);
    }

    private void applyInstance(Instance instance) {
        ThemeUtils.tintHeaderIconButton(backBt, instance);
        ThemeUtils.styleToolbar(toolbar, instance);
    }

    @Override
    public void onCookiesCleanup() {
        // Treats a cookie cleanup as a sign-out through handleUserChange.
        handleUserChange(null, false, "signout");
    }

    /**
     * override the {@link #onDestroy()} method to clean up the
     * {@link WebView} when the Activity exits.
     */
    @Override
    protected void onDestroy() {
        // The cache is cleared before destroy, since a destroyed WebView must not be used.
        super.onDestroy();
        if(this.webView != null) {
            this.webView.clearCache(true);
            this.webView.destroy();
        }
    }

    /**
     * Despite the parameter's name, the client passes only the URL's path.
     */
    @Override
    public void onUrlSelected(String absoluteUrl) {
        Intent intent = new Intent();
        intent.putExtra("url", absoluteUrl);
        // The caller must check for result code 3100 to read the "url" extra.
        setResult(3100, intent);
        finish();
    }

    /**
     * Left empty; this activity shows no fragments.
     */
    @Override
    public void showFragment(Fragment fragment) {
    }
}
