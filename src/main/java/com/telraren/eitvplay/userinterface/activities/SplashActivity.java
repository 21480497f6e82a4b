/*
 * Launcher screen: starts loading the instance and routes the app as ProgressHelper reports back
 * through this activity's callbacks. navigationDone lets only the first of onLoading or onEmpty
 * navigate, so a repeated report or a report after a retry does not open a second screen. While
 * loading, only the progress bar shows; once loading stops, the error layout with its retry and QR
 * code buttons shows instead. onInstanceUpdated stores the loaded instance application-wide and
 * applies its language.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.drawer.ProgressHelper;

/**
 * Launcher: loads the instance through ProgressHelper, which reports where start-up leads.
 * onLoading opens the main screen, onEmpty the login screen, onReady shows the retry and QR code
 * buttons.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Set by the first routing callback and never cleared, so each splash instance navigates at
     * most once.
     */
    public boolean navigationDone;
    private ProgressHelper progressHelper;
    private ProgressBar progressBar;
    private View errorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.splash_progress);
        errorLayout = findViewById(R.id.splash_error_layout);
        findViewById(R.id.splash_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadInstance();
            }
        });
        findViewById(R.id.splash_qr_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQrCode();
            }
        });
        progressHelper = new ProgressHelper(this);
        // The first load runs at creation; the retry button reuses the same path.
        loadInstance();
    }

    private void loadInstance() {
        setLoading(true);
        progressHelper.loadInstance(true);
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        // Stores the instance in the application object, so screens opened after the splash can
        // read it.
        EitvApplication.getInstance().setCurrentInstance(instance);
        setLanguage(instance.instanceInfo.language);
    }

    @Override
    public void onLoading() {
        if (navigationDone) return;
        navigationDone = true;
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the splash from the back stack, so back from the main screen does not
        // return here.
        finish();
    }

    @Override
    public void onEmpty() {
        if (navigationDone) return;
        navigationDone = true;
        // A second onEmpty, or one after onLoading, returns above without reaching the base class.
        super.onEmpty();
    }

    @Override
    public void onReady() {
        setLoading(false);
    }

    @Override
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The progress bar and the error layout always have opposite visibility, so
        // setLoading(false) from onReady reveals the buttons.
        errorLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showFragment(Fragment f) {
        // commitAllowingStateLoss lets a fragment be shown from a callback that arrives after the
        // state was saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.splash_main_layout, f).commitAllowingStateLoss();
    }

    @Override
    public void onCookiesCleanup() {
        // No session is shown here yet.
    }
}
