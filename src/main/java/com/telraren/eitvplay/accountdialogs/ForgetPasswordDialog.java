/*
 * Shows a dialog that cannot be cancelled by back press or outside touch and takes an email
 * address for a password reset, which it sends with HttpRequester.resetPassword, using itself as
 * the Retrofit callback. Submitting checks the address format locally, then locks the inputs
 * through setLoading(true) until onResponse or onFailure unlocks them. Both success and server
 * errors are reported in a second OK dialog from DialogHelper. On success, pressing OK also closes
 * this dialog; on an error it stays open so the address can be corrected.
 */
package com.telraren.eitvplay.accountdialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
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
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPasswordDialog extends AlertDialog implements Callback {

    private LinearLayout rootLayout;
    private AppCompatTextView titleView;
    private AppCompatTextView messageView;
    private CustomInputField emailField;
    private ProgressBar progressBar;
    private AppCompatButton okButton;
    private AppCompatButton cancelButton;
    /**
     * Passed to DialogHelper so the result dialog can be styled.
     */
    private Instance instance;

    @SuppressLint("InflateParams")
    public ForgetPasswordDialog(Context context, Instance currentInstance) {
        super(context);
        instance = currentInstance;
        // There is no parent view yet, because the view is handed to setView later, so a null root
        // is used and the InflateParams lint warning is suppressed.
        View view = LayoutInflater.from(context).inflate(R.layout.forget_password_dialog, null);
        rootLayout = view.findViewById(R.id.layout_root);
        titleView = view.findViewById(R.id.forget_pass_title);
        messageView = view.findViewById(R.id.forget_pass_text);
        emailField = view.findViewById(R.id.edit_text_email_code);
        progressBar = view.findViewById(R.id.recover_pass_progress);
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
        // Only the cancel button or the OK action of a success result closes this dialog.
        setCancelable(false);
        // Decor view autofill exclusion exists only from API 26, and the window can be null, so
        // both are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getWindow() != null) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Locks the email field and both buttons while a request is pending, so it cannot be resent or
     * cancelled mid-request.
     */
    private void setLoading(boolean active) {
        progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
        okButton.setEnabled(!active);
        cancelButton.setEnabled(!active);
        emailField.setEnabled(!active);
    }

    private void submit() {
        String email = emailField.getText();
        // TextUtils.isEmpty also covers null, so the matcher never sees a null string. For
        // example, "name@example" with no top-level domain part fails Patterns.EMAIL_ADDRESS and
        // only shows the field error.
        boolean isValidEmail = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (isValidEmail) {
            HttpRequester.resetPassword(this, email);
            setLoading(true);
        } else {
            emailField.setError(getContext().getString(R.string.invalid_email));
        }
    }

    /**
     * dismissOnOk is final so the anonymous Runnable can capture it. When true, OK on the result
     * dialog also closes this one; when false, only the result dialog goes away.
     */
    private void showResultDialog(String title, String message, final boolean dismissOnOk) {
        Runnable onOK = new Runnable() {
            @Override
            public void run() {
                if (dismissOnOk) {
                    dismiss();
                }
            }
        };
        DialogHelper.showOkCancelDialog(getContext(), instance, title, message, onOK,  null, false, false);
    }

    public void applyInstanceStyle(Instance instance) {
        ThemeUtils.setBodyBackground(rootLayout, instance);
        ThemeUtils.setBodyTextColor(titleView, instance);
        ThemeUtils.setBodyTextColor(messageView, instance);
        ThemeUtils.styleInputField(emailField, instance);
        ThemeUtils.stylePrimaryButton(okButton, instance);
        ThemeUtils.styleNegativeButton(cancelButton, instance);
        ThemeUtils.tintProgressBar(progressBar, instance);
    }

    /**
     * A network failure only unlocks the inputs, with no message shown.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        setLoading(false);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            // A successful HTTP reply is reported only when its body is a DefaultStatusResponse
            // that reports success itself; otherwise nothing is shown.
            if (response.body() instanceof DefaultStatusResponse) {
                DefaultStatusResponse defaultResponse = (DefaultStatusResponse) response.body();
                if (defaultResponse.isSuccessful()) {
                    showResultDialog("", getContext().getString(R.string.success_reset_msg), true);
                }
            }
        } else {
            // If no error body can be parsed, no dialog is shown.
            DefaultStatusResponse defaultStatusResponse = HttpRequester.parseDefaultError(response);
            if (defaultStatusResponse != null) {
                showResultDialog(getContext().getString(R.string.error), defaultStatusResponse.message, false);
            }
        }
        // Runs on every path, so the inputs are never left locked after a reply.
        setLoading(false);
    }
}
