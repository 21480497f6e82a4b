/*
 * A modal dialog that asks for a parental-control PIN, sends it to the server and reports the
 * outcome through PinDialogCallback. Pressing OK rejects an empty PIN; otherwise it sends the
 * request with this dialog as the Retrofit callback and locks the controls. The response handlers
 * unlock the controls again. A successful response whose body is a DefaultStatusResponse calls
 * onPinAccepted and dismisses the dialog. Any other response keeps the dialog open, marking the
 * input as invalid when the request was unsuccessful. Cancel dismisses the dialog and calls
 * onPinCancelled. Styling is applied only when a caller invokes applyStyle.
 */
package com.telraren.eitvplay.player.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

import retrofit2.Response;

/**
 * The Callback is raw, so the response body arrives untyped and is checked with instanceof in
 * onResponse.
 */
public class ParentalPinDialog extends androidx.appcompat.app.AlertDialog implements retrofit2.Callback {

    private PinDialogCallback callback;

    private LinearLayout rootLayout;
    private AppCompatTextView titleView;
    private AppCompatTextView confirmationText;
    private CustomInputField pinInput;
    private ProgressBar progressBar;

    private AppCompatButton okButton;
    private AppCompatButton cancelButton;

    @SuppressLint("InflateParams")
    public ParentalPinDialog(Context context, Instance instance, String mediaTitle, PinDialogCallback callback) {
        super(context);
        this.callback = callback;

        // Inflated without a parent because the dialog has no view yet; setView attaches it below.
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_parental_control_pin, null);

        rootLayout = layout.findViewById(R.id.layout_root);
        titleView = layout.findViewById(R.id.parental_control_title);
        confirmationText = layout.findViewById(R.id.pin_confirmation_text);
        pinInput = layout.findViewById(R.id.edit_text_pin_code);
        progressBar = layout.findViewById(R.id.pin_validation_progress);

        okButton = layout.findViewById(R.id.ok_button);
        okButton.setText(R.string.ok_text);

        cancelButton = layout.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.ssl_cancel);

        if (mediaTitle != null) {
            // The media title is appended after the layout's confirmation text, separated by a
            // colon.
            confirmationText.append(": " + mediaTitle);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPin();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                callback.onPinCancelled();
            }
        });

        setView(layout);
        // Back presses and outside touches cannot close the dialog, so it ends only through the
        // buttons or an accepted PIN.
        setCancelable(false);

        //Disable autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getWindow() != null)
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    /**
     * While busy, the progress bar shows and both buttons and the input are disabled, so a second
     * request cannot be sent before the first one completes.
     */
    private void setBusy(boolean isBusy) {
        progressBar.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        okButton.setEnabled(!isBusy);
        cancelButton.setEnabled(!isBusy);
        pinInput.setEnabled(!isBusy);
    }

    private void submitPin() {
        boolean error = false;
        String pin = pinInput.getText();

        //Pin validation
        if (pin.isEmpty()) {
            // An empty PIN only marks the field as invalid, and no request is sent.
            pinInput.setError(getContext().getString(R.string.invalid_code));
            error = true;
        }

        //Submit PIN
        if (!error) {
            // The request runs asynchronously and reports back to onResponse or onFailure on this
            // dialog.
            HttpRequester.requestUnblockParentalControl(this, pin);
            setBusy(true);
        }
    }

    public void applyStyle(Instance instance){
        ThemeUtils.setBodyBackground(rootLayout, instance);
        ThemeUtils.setBodyTextColor(titleView, instance);
        ThemeUtils.setBodyTextColor(confirmationText, instance);
        ThemeUtils.styleInputField(pinInput, instance);
        ThemeUtils.stylePrimaryButton(okButton, instance);
        ThemeUtils.styleNegativeButton(cancelButton, instance);
        ThemeUtils.tintProgressBar(progressBar, instance);
    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable throwable) {
        // On a network failure no message is shown; the controls are unlocked so the user can try
        // again.
        setBusy(false);
    }

    @Override
    public void onResponse(retrofit2.Call call, Response response) {
        if (response.isSuccessful()){
            // A successful response with any other body type leaves the dialog open and only
            // clears the busy state below.
            if (response.body() instanceof DefaultStatusResponse) {
                callback.onPinAccepted();
                dismiss();
            }
        } else {
            pinInput.setError(getContext().getString(R.string.invalid_code));
            // The dialog is shown again so that it stays up with the error visible.
            show();
        }
        // Runs after either branch, so the controls are unlocked even after dismissing.
        setBusy(false);
    }
}
