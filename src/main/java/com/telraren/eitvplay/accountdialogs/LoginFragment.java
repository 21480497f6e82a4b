/*
 * Runs the login screen for one instance, covering email and password, Facebook, Google through
 * Firebase, guest entry, access codes and e-mail confirmation. onCreateView either fetches the
 * instance or uses one already set. When menu customization is off it also fetches the home page.
 * onResponse then routes each reply by its body type, and configureLoginOptions wires and reveals
 * the form once menuAvailable is known. A social sign-in stores a provider token, calls
 * verifySocialUser, and then either logs in, creates the user and logs in, or hands the token to
 * the LoginListener so extra fields can be filled. While a request runs, the progress overlay is
 * shown and the whole window is made untouchable, and most failure paths undo both.
 */
package com.telraren.eitvplay.accountdialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Home;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.user.SocialNetworkUser;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.FormUserResponse;
import com.telraren.eitvplay.accesscode.AccessCodeFragment;
import com.telraren.eitvplay.accesscode.AccessCodeListener;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Login screen for an instance. Its own Callback methods handle the instance and home fetches, the
 * social verify, signup and login replies. socialToken and socialProvider hold the pending social
 * login and are reset to "" whenever a flow ends or fails.
 */
public class LoginFragment extends BaseFragment implements Callback, EmailVerifiedListener {
    /**
     * True when a customized instance reports available menu items, or when the home reply has at
     * least one media. Only this flag decides whether the guest button is shown.
     */
    private boolean menuAvailable;
    /**
     * Null until onInstanceUpdated stores one or onResponse receives it, and onCreateView chooses
     * between fetching and reusing based on that.
     */
    private Instance instance;
    private LoginListener listener;
    private AccessCodeListener accessCodeListener;
    /**
     * Created only in setupFacebookLogin, and onActivityResult forwards Facebook results to it.
     */
    private CallbackManager callbackManager;
    private RelativeLayout mainLayout;
    private NestedScrollView scrollView;
    private LoginButton facebookButton;
    private RelativeLayout googleButton;
    private AppCompatTextView orLabel;
    private CustomInputField emailField;
    private CustomInputField passwordField;
    private AppCompatButton enterButton;
    private AppCompatButton accessCodeButton;
    private AppCompatButton createAccountButton;
    private AppCompatButton forgotPasswordButton;
    private AppCompatButton guestLoginButton;
    private AppCompatButton confirmEmailButton;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    /**
     * While false, configureLoginOptions opens the access-code dialog on its own as soon as the
     * instance allows code login.
     */
    private boolean codeShown;
    /**
     * Holds the Facebook access token, or for Google the Firebase ID token rather than the Google
     * one.
     */
    private String socialToken;
    private String socialProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.telraren.ebdemfoco.R.layout.login_fragment_layout, container, false);
        mainLayout = v.findViewById(com.telraren.ebdemfoco.R.id.login_main_layout);
        scrollView = v.findViewById(com.telraren.ebdemfoco.R.id.login_scrollview);
        facebookButton = v.findViewById(com.telraren.ebdemfoco.R.id.login_facebook_button);
        googleButton = v.findViewById(com.telraren.ebdemfoco.R.id.login_google_button);
        orLabel = v.findViewById(com.telraren.ebdemfoco.R.id.login_or_label);
        emailField = v.findViewById(com.telraren.ebdemfoco.R.id.login_email_field);
        passwordField = v.findViewById(com.telraren.ebdemfoco.R.id.login_pass_field);
        enterButton = v.findViewById(com.telraren.ebdemfoco.R.id.login_enter_button);
        accessCodeButton = v.findViewById(com.telraren.ebdemfoco.R.id.login_access_code_btn);
        createAccountButton = v.findViewById(com.telraren.ebdemfoco.R.id.login_create_account_btn);
        forgotPasswordButton = v.findViewById(com.telraren.ebdemfoco.R.id.login_forgot_password_btn);
        guestLoginButton = v.findViewById(com.telraren.ebdemfoco.R.id.login_enter_nologin_btn);
        confirmEmailButton = v.findViewById(com.telraren.ebdemfoco.R.id.login_confirm_email_btn);
        progressLayout = v.findViewById(com.telraren.ebdemfoco.R.id.login_progres_layout);
        progressBar = v.findViewById(com.telraren.ebdemfoco.R.id.login_progres_bar);
        // The form stays hidden and the spinner visible until configureLoginOptions reveals the
        // scroll view.
        scrollView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The instance reply comes back to onResponse, which takes the same two branches as below.
        if (instance == null) {
            HttpRequester.requestInstanceInfo(this);
        } else {
            // With menu customization the instance alone tells whether there is anything to
            // browse. Otherwise the home page is fetched, and onResponse derives menuAvailable
            // from its media list.
            if (instance.instanceInfo.menu_customization) {
                menuAvailable = instance.haveAvailableMenuItems();
                configureLoginOptions();
            } else {
                // Styles are applied now so the spinner matches the instance while home loads, and
                // configureLoginOptions applies them again later.
                applyInstanceStyles(instance);
                HttpRequester.requestHome(this, 1);
            }
        }
        return v;
    }

    @SuppressLint("CommitTransaction")
    private void showAccessCodeDialog() {
        // getFragmentManager() may be null while the fragment is detached, and then no dialog is shown.
        if (getFragmentManager() != null) {
            // The dialog gets the current instance, a cancel option and the host's access-code
            // listener, which receives its outcome.
            AccessCodeFragment accessCodefragment = new AccessCodeFragment();
            accessCodefragment.setInstance(instance);
            accessCodefragment.setShowCancel(true);
            accessCodefragment.setListener(accessCodeListener);
            accessCodefragment.show(getFragmentManager().beginTransaction(), "");
        }
    }

    /**
     * Builds SocialUserData only when both token and provider are non-empty; otherwise the
     * listener receives null. The create-account button normally sends null, since
     * configureLoginOptions clears both fields.
     */
    private void notifySocialLogin() {
        if (listener != null) {
            SocialUserData userData = null;
            if (socialToken != null && !socialToken.isEmpty() &&
                    socialProvider != null && !socialProvider.isEmpty()) {
                userData = new SocialUserData(socialToken, socialProvider);
            }
            listener.onSocialLoginRequested(userData);
        }
    }

    private void showError(String error) {
        hideKeyboard();
        DialogHelper.showError(getContext(), instance, error);
    }

    /**
     * Does nothing while the fragment has no activity.
     */
    private void showForgotPasswordDialog() {
        Activity activity = getActivity();
        if (activity == null) return;
        ForgetPasswordDialog dialog = new ForgetPasswordDialog(activity, instance);
        dialog.applyInstanceStyle(instance);
        dialog.show();
    }

    /**
     * Returns true only when the availability check gives 0. Every other result hides the Google
     * button and returns false. The toast appears only when api.isUserResolvableError(result) is false.
     */
    private boolean checkGooglePlayServices() {
        Activity a = getActivity();
        if (a == null) return false;

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(a);
        if (result != 0) {
            googleButton.setVisibility(View.GONE);
            if (api.isUserResolvableError(result)) {
                googleButton.setVisibility(View.GONE);
            } else {
                Toast.makeText(a, "Google login is not supported in this device!", Toast.LENGTH_LONG).show();
                return false;
            }
        } else return true;
        return false;
    }

    private void setupFacebookLogin() {
        // Ends any earlier Facebook session so the button starts from a logged-out state.
        LoginManager.getInstance().logOut();
        callbackManager = CallbackManager.Factory.create();

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (socialToken != null) {
                    setInputBlocked(false);
                } else {
                    setInputBlocked(true);
                }
            }
        });
        // Results reach this callback only after onActivityResult forwards request code 64206 to
        // callbackManager.
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                socialToken = "";
                socialProvider = "";
                progressLayout.setVisibility(View.GONE);
                setInputBlocked(false);
            }

            @Override
            public void onError(FacebookException error) {
                showError(error.getMessage());
                socialToken = "";
                socialProvider = "";
                progressLayout.setVisibility(View.GONE);
                setInputBlocked(false);
            }

            @Override
            public void onSuccess(LoginResult result) {
                // Token and provider are kept for the later verify, login and signup calls. The
                // verifySocialUser reply returns to this fragment's onResponse as a
                // SocialNetworkUser.
                socialToken = result.getAccessToken().getToken();
                socialProvider = "facebook";
                HttpRequester.verifySocialUser(LoginFragment.this, socialProvider, socialToken);
                progressLayout.setVisibility(View.VISIBLE);
            }
        });
        // Email is requested along with the public profile.
        facebookButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        facebookButton.requestFocus();
    }

    private void setupGoogleLogin() {
        if (getActivity() == null) {
            googleButton.setVisibility(View.GONE);
            setInputBlocked(false);
            return;
        }

        // The Google button and the "or" label appear only when checkGooglePlayServices returns
        // true; every other outcome hides the button.
        if (checkGooglePlayServices()) {
            googleButton.setVisibility(View.VISIBLE);
            orLabel.setVisibility(View.VISIBLE);

            // Signing out and revoking access clears the cached account, so the next tap shows the
            // account chooser again.
            signOutGoogle();

            googleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setInputBlocked(true);
                    // Drops any token left from an earlier attempt before a new Google flow
                    // starts.
                    socialToken = "";
                    socialProvider = "";
                    Activity a = getActivity();
                    GoogleSignInClient client = getGoogleSignInClient();

                    if (client != null) {
                        Intent signInIntent = client.getSignInIntent();
                        if (a != null) {
                            // Request code 2 is the value onActivityResult checks for Google. The
                            // call goes through the activity, not the fragment.
                            a.startActivityForResult(signInIntent, 2);
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        googleButton.setVisibility(View.GONE);
                        setInputBlocked(false);
                    }
                }
            });
        } else {
            googleButton.setVisibility(View.GONE);
            setInputBlocked(false);
        }
    }

    /**
     * Requires a non-null instance and the final menuAvailable value, and ends by showing the
     * form.
     */
    private void configureLoginOptions() {
        Instance instance = this.instance;
        InstanceInfo info = instance.instanceInfo;
        applyInstanceStyles(instance);

        // Facebook is offered only when the instance enables it and its domain is not
        // "tenant.example".
        if (info.facebook_login && !instance.instanceInfo.domain.equals("tenant.example")) {
            setupFacebookLogin();
            facebookButton.setVisibility(View.VISIBLE);
            orLabel.setVisibility(View.VISIBLE);
        } else {
            facebookButton.setVisibility(View.GONE);
            orLabel.setVisibility(View.GONE);
        }

        // This branch runs after the Facebook one, so with Google disabled the "or" label is
        // hidden even if Facebook just showed it.
        if (info.google_login) {
            setupGoogleLogin();
        } else {
            googleButton.setVisibility(View.GONE);
            orLabel.setVisibility(View.GONE);
        }

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Guest entry is offered only when there is something to browse without an account.
        if (menuAvailable) {
            guestLoginButton.setVisibility(View.VISIBLE);
            guestLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressLayout.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        setInputBlocked(true);
                        listener.onGuestLogin();
                    }
                }
            });
        } else {
            guestLoginButton.setVisibility(View.GONE);
        }

        // When public signup is allowed, tapping create account calls notifySocialLogin. With the
        // social fields cleared below, that normally passes null to the listener.
        if (info.user_create_public) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySocialLogin();
                }
            });
            createAccountButton.setVisibility(View.VISIBLE);
        } else {
            createAccountButton.setVisibility(View.GONE);
        }

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        // Only the hidden case sets visibility; otherwise the button keeps its layout default.
        if (info.user_create_public) {
            confirmEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmEmailDialog();
                }
            });
        } else {
            confirmEmailButton.setVisibility(View.GONE);
        }

        if (info.app_login_code) {
            accessCodeButton.setVisibility(View.VISIBLE);
            accessCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAccessCodeDialog();
                }
            });
            // Opens the dialog once automatically unless the host already called
            // setCodeShown(true).
            if (!codeShown) showAccessCodeDialog();
        } else {
            accessCodeButton.setVisibility(View.GONE);
        }

        // Ends any Facebook or Google session and clears the social fields, so the form starts
        // with no pending social login.
        LoginManager.getInstance().logOut();
        signOutGoogle();
        socialProvider = socialToken = "";

        scrollView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        mainLayout.clearFocus();
    }

    @Override
    public void onInstanceUpdated(Instance newInstance) {
        // Only stores the instance, and onCreateView reads it to skip the instance fetch.
        this.instance = newInstance;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Clears both fields after restore so that text restored from saved state is not shown.
        emailField.setText("");
        passwordField.setText("");
    }

    /**
     * Validates both fields locally first, and only then posts through its own callback instead of
     * the fragment's shared one.
     */
    private void attemptLogin() {
        hideKeyboard();
        setInputBlocked(true);
        String userInput = emailField.getText();
        boolean userInputValid = (!TextUtils.isEmpty(userInput) && Patterns.EMAIL_ADDRESS.matcher(userInput).matches());
        String password = passwordField.getText();
        // The password needs at least six characters: "abc12" fails and "abc123" passes.
        boolean passwordValid = !password.isEmpty() && password.length() >= 6;
        boolean errorDetected = false;
        // Both checks always run, so both field errors can show at once.
        if (!userInputValid) {
            emailField.setError(getResources().getString(com.telraren.ebdemfoco.R.string.invalid_email));
            errorDetected = true;
        }
        if (!passwordValid) {
            passwordField.setError(getResources().getString(com.telraren.ebdemfoco.R.string.invalid_password));
            errorDetected = true;
        }
        if (!errorDetected) {
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, Throwable e) {
                    socialToken = "";
                    socialProvider = "";
                    progressLayout.setVisibility(View.GONE);
                    setInputBlocked(false);
                    // isCanceled() on the call is checked after the UI resets, so a call flagged this way
                    // leaves the screen usable without showing an error dialog.
                    if (call.isCanceled()) {
                        return;
                    }
                    showError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        // Only a DefaultStatusResponse body is acted on here.
                        if (response.body() instanceof DefaultStatusResponse) {
                            DefaultStatusResponse statusResponse = (DefaultStatusResponse) response.body();
                            if (statusResponse.isSuccessful()) {
                                // The host hears of success only when HttpRequester reports that
                                // it holds cookies.
                                if (HttpRequester.haveCookies()) {
                                    if (listener != null) {
                                        listener.onLoginSuccess();
                                    }
                                    setInputBlocked(false);
                                    hideKeyboard();
                                }
                            } else {
                                showError(statusResponse.message);
                                socialToken = "";
                                socialProvider = "";
                                progressLayout.setVisibility(View.GONE);
                                setInputBlocked(false);
                            }
                        }
                    } else {
                        // An error body that cannot be parsed gives null, in which case no dialog
                        // is shown but the state below is still reset.
                        DefaultStatusResponse error = HttpRequester.parseDefaultError(response);
                        if (error != null) {
                            // An error on a verified account is shown as plain text. For an
                            // unverified one, an OK/Cancel dialog offers to resend, and OK runs
                            // resendVerificationEmail.
                            if (error.verified) {
                                showError(error.message);
                            } else {
                                Runnable resendRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        resendVerificationEmail();
                                    }
                                };
                                DialogHelper.showOkCancelDialog(getContext(), instance, error.message, getString(com.telraren.ebdemfoco.R.string.login_resend_verification), resendRunnable, null, true, true);
                            }
                        }
                        socialToken = "";
                        socialProvider = "";
                        progressLayout.setVisibility(View.GONE);
                        setInputBlocked(false);
                    }
                }
            };
            // The reply arrives on the callback built above, not on the fragment's own onResponse.
            HttpRequester.login(callback, userInput, password);
            progressLayout.setVisibility(View.VISIBLE);
        }
        setInputBlocked(false);
    }

    /**
     * Signs in to Firebase with the Google ID token, then asks for a fresh Firebase ID token
     * (getIdToken(true) forces a refresh). That Firebase token, not the Google one, becomes
     * socialToken for verifySocialUser.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        Activity a = getActivity();
        if (a == null) return;

        // Defined first so the Firebase sign-in listener below can chain the token request to it.
        final OnCompleteListener<GetTokenResult> callback = new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        socialToken = task.getResult().getToken();
                        socialProvider = "google";
                        HttpRequester.verifySocialUser(LoginFragment.this, socialProvider, socialToken);
                    } else {
                        showError("Google token error!");
                        socialToken = "";
                        socialProvider = "";
                        progressLayout.setVisibility(View.GONE);
                        setInputBlocked(false);
                    }
                } else {
                    Exception e = task.getException();
                    if (e != null) {
                        e.printStackTrace();
                        showError(e.getMessage());
                    }
                    socialToken = "";
                    socialProvider = "";
                    progressLayout.setVisibility(View.GONE);
                    setInputBlocked(false);
                }
            }
        };

        // Only the Google ID token is passed; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithCredential(credential)
                .addOnCompleteListener(a, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = auth.getCurrentUser();
                            if (user != null) {
                                user.getIdToken(true).addOnCompleteListener(callback);
                            }
                        } else {
                            Exception e = task.getException();
                            if (e != null) {
                                e.printStackTrace();
                                showError(e.getMessage());
                            }
                            socialToken = "";
                            socialProvider = "";
                            progressLayout.setVisibility(View.GONE);
                            setInputBlocked(false);
                        }
                    }
                });
    }

    /**
     * Returns null without an activity. The ID token requested with the web client id from
     * resources is what firebaseAuthWithGoogle needs.
     */
    private GoogleSignInClient getGoogleSignInClient() {
        Activity a = getActivity();
        if (a == null) {
            return null;
        }

        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        gso.requestEmail();
        gso.requestProfile();
        gso.requestIdToken(getString(com.telraren.ebdemfoco.R.string.google_web_clientId));

        return GoogleSignIn.getClient(a, gso.build());
    }

    /**
     * Shared failure handler for every call that passes this fragment as callback: instance, home,
     * social verify, signup and social login. A cancelled call resets the screen without an error
     * dialog.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        socialToken = "";
        socialProvider = "";
        progressLayout.setVisibility(View.GONE);
        setInputBlocked(false);
        if (call.isCanceled()) {
            return;
        }
        showError(t.getMessage());
    }

    /**
     * Dispatches each reply by body type through separate if blocks; only the FormUserResponse
     * branch returns early.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            if (response.body() instanceof Instance) {
                instance = (Instance) response.body();
                // Same split as in onCreateView: a customized instance decides menuAvailable
                // itself, otherwise home is fetched.
                if (instance.instanceInfo.menu_customization) {
                    menuAvailable = instance.haveAvailableMenuItems();
                    configureLoginOptions();
                } else {
                    HttpRequester.requestHome(this, 1);
                }
            }
            if (response.body() instanceof Home) {
                LinkedList<GeneralMediaInfo> mediaInfoList = ((Home) response.body()).medias;
                // Null or empty medias gives false, and one or more gives true.
                menuAvailable = mediaInfoList != null && mediaInfoList.size() > 0;
                configureLoginOptions();
            }
            if (response.body() instanceof SocialNetworkUser) {
                SocialNetworkUser socialUser = (SocialNetworkUser) response.body();
                // An existing user logs in at once. A new user with custom fields goes to the host
                // with the token data. Any other new user is created with the instance language,
                // and a successful FormUserResponse then triggers the social login.
                if (socialUser.is_user) {
                    HttpRequester.loginSocialUser(this, socialToken, socialProvider);
                } else {
                    if (socialUser.have_custom_fields) {
                        setInputBlocked(false);
                        notifySocialLogin();
                    } else {
                        SocialUserData userData = new SocialUserData(socialToken, socialProvider);
                        userData.language = instance.instanceInfo.language;
                        HttpRequester.submitNewSocialUser(this, userData);
                    }
                }
            }
            if (response.body() instanceof FormUserResponse) {
                FormUserResponse formResponse = (FormUserResponse) response.body();
                if (formResponse.isSuccessful()) {
                    HttpRequester.loginSocialUser(this, socialToken, socialProvider);
                } else {
                    showError(getString(com.telraren.ebdemfoco.R.string.error_try_again_later));
                }
                return;
            }
            // Treated like attemptLogin's reply: the host is notified only when the status is
            // successful and cookies are present.
            if (response.body() instanceof DefaultStatusResponse) {
                DefaultStatusResponse statusResponse = (DefaultStatusResponse) response.body();
                if (statusResponse.isSuccessful()) {
                    if (HttpRequester.haveCookies()) {
                        if (listener != null) {
                            listener.onLoginSuccess();
                        }
                        setInputBlocked(false);
                        hideKeyboard();
                    }
                }
            }
        } else {
            // A non-2xx reply to any of these calls shows the parsed message if there is one, then
            // clears social state and unblocks.
            DefaultStatusResponse error = HttpRequester.parseDefaultError(response);
            if (error != null) showError(error.message);
            socialToken = "";
            socialProvider = "";
            progressLayout.setVisibility(View.GONE);
            setInputBlocked(false);
        }
    }

    /**
     * Uses the fragment's root view token, and does nothing when detached or before the view
     * exists.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = getView();
        if (imm != null && focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Blocks touches on the whole activity window, not only this fragment, so every blocked path
     * needs a matching unblock or the activity stays untouchable. Does nothing while detached.
     */
    private void setInputBlocked(boolean blocked) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (blocked) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Starts signOut and revokeAccess without waiting on either; the completion listener is empty.
     */
    private void signOutGoogle() {
        Activity a = getActivity();
        if (a == null) return;
        GoogleSignInClient client = getGoogleSignInClient();

        if (client != null) {
            client.signOut()
                    .addOnCompleteListener(a, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                        }
                    });
            client.revokeAccess();
        }
    }

    /**
     * Resends to whatever the email field holds at the moment of the tap. Only a successful reply
     * shows a confirmation; any other reply shows nothing.
     */
    private void resendVerificationEmail() {
        String email = emailField.getText();

        HttpRequester.resendVerificationCode(new Callback() {
            @Override
            public void onFailure(Call call, Throwable e) {
                socialToken = "";
                socialProvider = "";
                setInputBlocked(false);
                if (call.isCanceled()) {
                    return;
                }
                showError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    DialogHelper.showInfoDialog(getContext(), instance, "", getString(com.telraren.ebdemfoco.R.string.login_resend_verification_ok));
                }
            }
        }, email);
    }

    /**
     * Routes results by request code: 64206 to the Facebook callbackManager, and 2, set by the
     * Google button, to Google sign-in.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data); //Facebook login
        }
        if (requestCode == 2) { //Google login
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // getResult throws ApiException when Google sign-in failed, and the catch
                    // below handles it.
                    GoogleSignInAccount account = task.getResult(ApiException.class);

                    // The provider is set now, but socialToken only after Firebase returns a
                    // token.
                    socialProvider = "google";
                    firebaseAuthWithGoogle(account);
                } catch (ApiException e) {
                    e.printStackTrace();
                    showError(e.getMessage());
                    // Signing out lets the next attempt start fresh after a failure.
                    signOutGoogle();
                    progressLayout.setVisibility(View.GONE);
                    setInputBlocked(false);
                }
            } else {
                // A cancelled or failed chooser only clears the overlay and unblocks input.
                progressLayout.setVisibility(View.GONE);
                setInputBlocked(false);
            }
        }
    }

    /**
     * Expects onCreateView to have bound the views, since each one is styled directly.
     */
    public void applyInstanceStyles(Instance instance) {
        ThemeUtils.setBodyBackground(mainLayout, instance);
        ThemeUtils.setBodyTextColor(orLabel, instance);
        ThemeUtils.styleInputField(emailField, instance);
        ThemeUtils.styleInputField(passwordField, instance);
        ThemeUtils.stylePrimaryButton(enterButton, instance);
        ThemeUtils.styleNegativeButton(accessCodeButton, instance);
        ThemeUtils.styleNegativeButton(createAccountButton, instance);
        ThemeUtils.styleTransparentButton(forgotPasswordButton, instance);
        ThemeUtils.styleTransparentButton(guestLoginButton, instance);
        ThemeUtils.styleTransparentButton(confirmEmailButton, instance);
        ThemeUtils.tintProgressBar(progressBar, instance);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops focus from the form on every resume, just as configureLoginOptions does after
        // revealing it.
        mainLayout.clearFocus();
    }

    public void showConfirmEmailDialog() {
        Activity activity = getActivity();
        if (activity == null) return;
        // Passing this fragment as the listener makes onVerified run once the dialog confirms the
        // code.
        EmailCodeDialog dialog = new EmailCodeDialog(activity, instance, this);
        dialog.applyInstanceStyle(instance);
        dialog.show();
    }

    @Override
    public void onVerified() {
        DialogHelper.showInfoDialog(getContext(), instance, getString(com.telraren.ebdemfoco.R.string.email_confirmation_success), getString(com.telraren.ebdemfoco.R.string.login_error));
    }

    public void setAccessCodeListener(AccessCodeListener accessCodeListener) {
        this.accessCodeListener = accessCodeListener;
    }

    /**
     * Read only inside configureLoginOptions, so it must be set before that runs to suppress the
     * automatic dialog.
     */
    public void setCodeShown(boolean codeShown) {
        this.codeShown = codeShown;
    }

    public void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }
}
