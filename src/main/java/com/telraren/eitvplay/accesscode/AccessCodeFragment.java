/*
 * Collects an access code, sends it for validation and tells a listener about a validated code
 * before removing itself. The caller sets the instance, user, listener and cancel flag before the
 * view is created. onCreateView applies the instance theme and title, then wires both the confirm
 * button and the keyboard action to submitCode. submitCode starts the request with this fragment
 * as its Retrofit callback, so onResponse and onFailure finish the flow with an error dialog, a
 * confirmation dialog or the listener call. setLoading locks the controls while a request is
 * pending.
 */
package com.telraren.eitvplay.accesscode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.fragments.ViewRecycleFragment;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.google.gson.Gson;

public class AccessCodeFragment extends ViewRecycleFragment implements retrofit2.Callback {

    /**
     * Receives the validated AccessCode. It may stay null, in which case validation only removes
     * the fragment.
     */
    private AccessCodeListener listener;

    private RelativeLayout mainLayout;
    private CustomInputField codeInput;
    private AppCompatButton confirmButton;
    private ProgressBar progressBar;
    private AppCompatTextView titleView;
    private AppCompatButton cancelButton;

    /**
     * Supplies the theme colours, the title text and the context for dialogs. When it is null the
     * default look and a fixed title string are used.
     */
    private Instance instance;
    /**
     * Only checked for null: without a user a validated code first shows a dialog asking to log
     * in, while with a user the listener is called at once.
     */
    private User user;
    /**
     * Holds the last validation response. When it is set before the view is built, its code is
     * submitted again automatically.
     */
    private AccessCode accessCode;
    /**
     * Read only in onCreateView, so it must be set before the view is created to take effect.
     */
    private boolean showCancel;

    /**
     * Styling is skipped entirely when there is no instance or theming is disabled, so the
     * layout's own colours remain. It must run after the views are looked up, because it writes to
     * them.
     */
    private void applyInstanceStyle() {
        if (instance != null) {
            if (ThemeUtils.isThemeEnabled()) {
                int color = Color.parseColor(instance.instanceInfo.color_body_bg);
                mainLayout.setBackgroundColor(color);
                ThemeUtils.setBodyTextColor(titleView, instance);
                ThemeUtils.styleInputField(codeInput, instance);
                ThemeUtils.styleNegativeButton(cancelButton, instance);
                ThemeUtils.stylePrimaryButton(confirmButton, instance);
                ThemeUtils.tintProgressBar(progressBar, instance);
            }
        }
    }

    /**
     * Removes the fragment with its own transaction. Without an attached activity it does nothing.
     */
    private void dismissFragment() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager()
                .beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Disables the input and both buttons while the spinner shows, so a second submit cannot start
     * during a pending request.
     */
    private void setLoading(boolean loading) {
        codeInput.setEnabled(!loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!loading);
        cancelButton.setEnabled(!loading);
    }

    /**
     * The listener is told first, then the fragment is removed; onDestroy later clears the listener.
     */
    private void onCodeValidated() {
        if (listener != null) {
            listener.onAccessCodeValidated(accessCode);
        }

        dismissFragment();
    }

    /**
     * Hides the keyboard first, then validates. An empty code sends nothing and only makes sure
     * the controls are enabled again.
     */
    private void submitCode() {
        Activity activity = (Activity) getActivity();
        if (activity == null) {
            return;
        }

        // ocultar teclado
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }

        String code = codeInput.getText();
        if (!code.isEmpty()) {
            // The request reports back through onResponse or onFailure on this fragment. Loading
            // is switched on right after the request has been started.
            HttpRequester.validateAccessCode(this, code);
            setLoading(true);
        } else {
            setLoading(false);
        }
    }

    /**
     * Shows the message in an error dialog and re-enables the controls both now and again when the
     * dialog's callback runs. It does nothing when the fragment has no context.
     */
    private void showError(String errorMessage) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                setLoading(false);
            }
        };

        DialogHelper.showErrorWithCallback(context, instance, errorMessage, callback);
        setLoading(false);
    }

    /**
     * The dialog's OK action runs onCodeValidated, and no cancel action is given.
     */
    private void showValidatedDialog(String message) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Runnable okCallback = new Runnable() {
            @Override
            public void run() {
                onCodeValidated();
            }
        };

        DialogHelper.showOkCancelDialog(context, instance, getString(R.string.access_code_validated),
                message, okCallback, null, false, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.access_code_fragment_layout, container, false);

        mainLayout = view.findViewById(R.id.access_code_main_layout);
        titleView = view.findViewById(R.id.access_code_fragment_title);
        codeInput = view.findViewById(R.id.access_code_fragment_input);
        cancelButton = view.findViewById(R.id.access_code_fragment_cancel_btn);
        confirmButton = view.findViewById(R.id.access_code_fragment_confirm_btn);
        progressBar = view.findViewById(R.id.access_code_fragment_progress);

        applyInstanceStyle();

        // quitar titulo
        try {
            // Any exception while getting or changing the dialog window is printed and view setup
            // continues, so the fragment still works when it is not shown as a dialog.
            Window window = getDialog().getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With an instance but no codeInfo, the title keeps the text from the layout. Only a
        // missing instance falls back to the access_code string.
        if (instance != null) {
            TypeInfo info = instance.instanceInfo.codeInfo;
            if (info != null) {
                titleView.setText(info.title);
            }
        } else {
            titleView.setText(getString(R.string.access_code));
        }

        // submit
        confirmButton.setOnClickListener(v -> submitCode());

        // cancelar
        cancelButton.setOnClickListener(v -> dismissFragment());

        if (showCancel) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        // submit con teclado
        codeInput.setOnEditorActionListener((v, actionId, event) -> {
            // Only the NEXT IME action submits the code. Returning false still lets the default
            // action handling run.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                submitCode();
            }
            return false;
        });

        // progress bar
        progressBar.setVisibility(View.GONE);

        // ingresar codigo si ya esta seteado
        if (accessCode != null) {
            // The stored code goes back into the field because submitCode reads the code from the
            // field and not from accessCode.
            codeInput.setText(accessCode.code);
            submitCode();
        }

        return view;
    }

    @Override
    public void onDestroy() {

        // References are cleared before super.onDestroy so the dropped view hierarchy, instance and
        // listener are not retained.
        ViewGroup parent = mainLayout;
        // Detaches the recycled views through the base class before the references to them are
        // dropped.
        clearViews(parent);

        mainLayout = null;
        titleView = null;
        codeInput = null;
        cancelButton = null;
        confirmButton = null;
        progressBar = null;
        instance = null;
        user = null;
        accessCode = null;
        listener = null;

        super.onDestroy();
    }

    public void setListener(AccessCodeListener listener) {
        this.listener = listener;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable t) {
        showError(t.getMessage());
    }

    @Override
    public void onResponse(retrofit2.Call call, retrofit2.Response response) {
        // The view references are null after onDestroy, so a response that arrives after the
        // fragment is destroyed is ignored.
        if (codeInput == null) {
            return;
        }

        if (response.isSuccessful()) {
            Object obj = response.body();
            if (obj instanceof AccessCode) {
                accessCode = (AccessCode) obj;
                // The server's reply is tagged with the code currently in the field, which is the
                // code a later automatic resubmit will use.
                accessCode.code = codeInput.getText();
                if (accessCode.success) {

                    if (user == null) {
                        showValidatedDialog(getString(R.string.do_login_to_continue));
                    } else {
                        onCodeValidated();
                    }
                } else {
                    // Only the first validation error is shown, prefixed with the access_code
                    // label, for example "Access code: invalid".
                    String errorMessage = accessCode.validationErrors.errors.get(0);
                    String finalMessage = getString(R.string.access_code) + ": " + errorMessage;
                    showError(finalMessage);
                }
            }
        } else {
            // Stays empty if reading the error body throws, so the fallback message is then only
            // the label and a colon.
            String body = "";
            try {
                body = response.errorBody().string();
                Gson gson = new Gson();
                // A non-2xx body is parsed as an AccessCode to reach its first validation error.
                // If parsing or the list lookup fails, the catch shows the raw body text instead.
                AccessCode error = gson.fromJson(body, AccessCode.class);
                String errorMessage = error.validationErrors.errors.get(0);
                String finalMessage = getString(R.string.access_code) + ": " + errorMessage;
                showError(finalMessage);
            } catch (Exception e) {
                e.printStackTrace();
                String finalMessage = getString(R.string.access_code) + ": " + body;
                showError(finalMessage);
            }
        }
    }
}
