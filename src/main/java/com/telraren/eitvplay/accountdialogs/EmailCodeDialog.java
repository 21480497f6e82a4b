/*
 * Shows a dialog that cannot be cancelled by back press or outside touch, collects a verification
 * code and a password, and sends them with HttpRequester.emailVerification, using itself as the
 * Retrofit callback. Submitting checks the fields locally, then locks the inputs through
 * setLoading(true) until onResponse or onFailure unlocks them. A confirmed status notifies the
 * EmailVerifiedListener and closes the dialog. A server error is parsed into a
 * DefaultStatusResponse and shown in a separate error dialog before this one closes.
 * applyInstanceStyle can be called after construction to theme the dialog's views from an
 * Instance.
 */
package com.telraren.eitvplay.accountdialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.EmailVerificationResponse;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the raw Callback type, so onResponse receives any body and checks its type with
 * instanceof before using it.
 */
public class EmailCodeDialog extends AlertDialog implements Callback {

    private EmailVerifiedListener listener;
    private LinearLayout rootLayout;
    private AppCompatTextView titleView;
    private AppCompatTextView messageView;
    private CustomInputField codeField;
    private CustomInputField passwordField;
    private ProgressBar progressBar;
    private AppCompatButton okButton;
    private AppCompatButton cancelButton;
    /**
     * Passed to DialogHelper.showError together with the server's error message.
     */
    private Instance instance;

    @SuppressLint("InflateParams")
    public EmailCodeDialog(Context context, Instance currentInstance, EmailVerifiedListener emailListener) {
        super(context);
        instance = currentInstance;
        listener = emailListener;
        // There is no parent view yet, because the view is handed to setView later, so a null root
        // is used and the constructor suppresses the InflateParams lint warning.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_email_code, null);
        rootLayout = view.findViewById(R.id.layout_root);
        titleView = view.findViewById(R.id.email_confirmation_title);
        messageView = view.findViewById(R.id.email_confirmation_text);
        codeField = view.findViewById(R.id.edit_text_email_code);
        passwordField = view.findViewById(R.id.edit_text_password);
        progressBar = view.findViewById(R.id.email_validation_progress);
        okButton = view.findViewById(R.id.ok_button);
        okButton.setText(R.string.ok_text);
        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.ssl_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setView(view);
        // Back press and outside touch do nothing, so the dialog closes only through the cancel
        // button or the response handling below.
        setCancelable(false);
        // Decor view autofill exclusion exists only from API 26, and the window can be null, so
        // both are checked before use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getWindow() != null) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Locks every input and both buttons while a request is pending, so a second submit or a
     * cancel cannot happen mid-request.
     */
    private void setLoading(boolean active) {
        progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
        okButton.setEnabled(!active);
        cancelButton.setEnabled(!active);
        codeField.setEnabled(!active);
        passwordField.setEnabled(!active);
    }

    /**
     * Both fields are checked before returning, so both errors can show at once. For example, an
     * empty code with a filled password marks only the code field, and no request is sent.
     */
    private void submit() {
        String code = codeField.getText();
        String password = passwordField.getText();
        boolean error = false;
        if (code.isEmpty()) {
            codeField.setError(getContext().getString(R.string.invalid_code));
            error = true;
        }

        if (password.isEmpty()) {
            passwordField.setError(getContext().getString(R.string.invalid_password));
            error = true;
        }

        if (!error) {
            HttpRequester.emailVerification(this, code, password);
            setLoading(true);
        }
    }

    public void applyInstanceStyle(Instance instance) {
        ThemeUtils.setBodyBackground(rootLayout, instance);
        ThemeUtils.setBodyTextColor(titleView, instance);
        ThemeUtils.setBodyTextColor(messageView, instance);
        ThemeUtils.styleInputField(codeField, instance);
        ThemeUtils.styleInputField(passwordField, instance);
        ThemeUtils.stylePrimaryButton(okButton, instance);
        ThemeUtils.styleNegativeButton(cancelButton, instance);
        ThemeUtils.tintProgressBar(progressBar, instance);
    }

    /**
     * A network failure only unlocks the inputs; no message is shown and the dialog stays open for
     * another try.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        setLoading(false);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Closes only when the status string equals "true" and a listener is set; any other
        // successful body leaves the dialog open with its inputs unlocked.
        if (response.isSuccessful()) {
            if (response.body() instanceof EmailVerificationResponse) {
                EmailVerificationResponse verificationResponse = (EmailVerificationResponse) response.body();
                if (verificationResponse.status.equals("true")) {
                    if (listener != null) {
                        listener.onVerified();
                        dismiss();
                    }
                }
            }
        } else {
            // If no error body can be parsed, nothing is shown and the dialog stays open.
            DefaultStatusResponse defaultStatusResponse = HttpRequester.parseDefaultError(response);
            if (defaultStatusResponse != null) {
                DialogHelper.showError(getContext(), instance, defaultStatusResponse.message);
                dismiss();
            }
        }
        // Runs on every path, including after dismiss, so the inputs are never left locked.
        setLoading(false);
    }
}
