/*
 * Signs a user in before the main screen and carries the access code, user group and selected plan
 * it was started with on to MainActivity. onCreate reads those extras, falls back to the
 * application's current instance, and adds a LoginFragment whose callbacks return here through
 * LoginListener, SocialLoginListener and AccessCodeListener. Every successful path (password
 * login, guest, a social login that left a session cookie, a validated access code) ends in
 * openMain, which starts MainActivity and finishes this activity. Errors and cancels hide the
 * progress bar and pop the last fragment pushed by showFragment.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.accesscode.AccessCodeListener;
import com.telraren.eitvplay.accountdialogs.LoginFragment;
import com.telraren.eitvplay.accountdialogs.LoginListener;
import com.telraren.eitvplay.base.BaseActivity;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.edituser.SocialLoginListener;

/**
 * Hosts LoginFragment, and EditUserFragment for a new account. A login leads to the main screen,
 * which carries on with the plan or access code this screen was opened for.
 */
public class LoginActivity extends BaseActivity implements LoginListener, SocialLoginListener, AccessCodeListener {

    /**
     * Taken from the intent, otherwise from the application; it can stay null, and then the
     * fragment is never given an instance.
     */
    private Instance instance;
    /**
     * Starts as the intent's code and is replaced by a code validated here; a non-null value at
     * start makes the fragment show its code field.
     */
    private AccessCode accessCode;
    private UserGroupInfo userGroupInfo;
    private UserGroupInfo.PlanItem selectedPlan;
    private LoginFragment loginFragment;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        progressBar = findViewById(R.id.login_progress);
        Intent intent = getIntent();
        instance = (Instance) intent.getSerializableExtra("instance");
        if (instance == null) instance = EitvApplication.getInstance().getCurrentInstance();
        accessCode = (AccessCode) intent.getSerializableExtra("accessCode");
        userGroupInfo = (UserGroupInfo) intent.getSerializableExtra("userGroupInfo");
        selectedPlan = (UserGroupInfo.PlanItem) intent.getSerializableExtra("selectedPlan");

        loginFragment = new LoginFragment();
        if (instance != null) loginFragment.onInstanceUpdated(instance);
        loginFragment.setLoginListener(this);
        loginFragment.setAccessCodeListener(this);
        loginFragment.setCodeShown(accessCode != null);
        getSupportFragmentManager().beginTransaction().add(R.id.login_fragments_layout, loginFragment).commit();

        // The create_account extra opens the account form straight away, on top of the login
        // fragment, with no prefilled data.
        if (intent.getBooleanExtra("create_account", false)) {
            openSocialLogin(null, this, instance, null);
        }
    }

    /**
     * All three extras are passed even when null. finish() keeps this screen from staying under
     * the main screen.
     */
    private void openMain() {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("accessCode", accessCode);
        i.putExtra("userGroupInfo", userGroupInfo);
        i.putExtra("selectedPlan", selectedPlan);
        startActivity(i);
        finish();
    }

    @Override
    public void onLoginSuccess() {
        openMain();
    }

    @Override
    public void onGuestLogin() {
        openMain();
    }

    @Override
    public void onSocialLoginRequested(SocialUserData fillData) {
        openSocialLogin(fillData, this, instance, null);
    }

    @Override
    public void onLoginStarted() {
        // The new account is signed in when the server set the session cookie.
        if (HttpRequester.haveCookies()) {
            openMain();
        } else {
            // Without a cookie the account form is popped as if cancelled.
            onCancel();
        }
    }

    @Override
    public void onLoginSuccess(SocialUserData userData) {
        // The social data is not used; success is judged only by the session cookie in
        // onLoginStarted.
        onLoginStarted();
    }

    @Override
    public void onLoginError(String msg) {
        setLoading(false);
        // Once the user confirms the message, the pushed form is popped through onCancel.
        DialogHelper.showOkDialog(this, instance, "", msg, new Runnable() {
            @Override
            public void run() {
                onCancel();
            }
        });
    }

    @Override
    public void onCancel() {
        setLoading(false);
        // Only fragments pushed by showFragment are on the back stack; the first LoginFragment was
        // added without it, so with nothing pushed this pop does nothing.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onAccessCodeValidated(AccessCode code) {
        // A validated code replaces any code that came with the intent, and MainActivity receives
        // the new one.
        accessCode = code;
        openMain();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The social logins answer here; LoginFragment knows their request codes.
        loginFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showFragment(Fragment f) {
        FragmentManager manager = getSupportFragmentManager();
        // Adding to the back stack is what lets onCancel and Back return to the login form.
        manager.beginTransaction().replace(R.id.login_fragments_layout, f).addToBackStack(null).commit();
    }

    @Override
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCookiesCleanup() {
        // No session to drop before login.
    }
}
