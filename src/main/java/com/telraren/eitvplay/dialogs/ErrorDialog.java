/*
 * Modal error dialog that shows a message with a single OK button. The caller builds it, calls
 * bindInstance to theme it, then shows it. The back key and outside taps don't close it, so OK is
 * the only exit, and an optional callback runs after that press.
 */
package com.telraren.eitvplay.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;

class ErrorDialog extends AlertDialog {

    private LinearLayout layoutRoot;
    private AppCompatTextView titleText;
    private AppCompatTextView messageText;
    private AppCompatButton okButton;

    @SuppressLint("InflateParams")
    ErrorDialog(Context context, String message, final Runnable okAction) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.error_dialog, null);

        layoutRoot = view.findViewById(R.id.layout_root);
        titleText = view.findViewById(R.id.error_title);
        messageText = view.findViewById(R.id.error_text);
        okButton = view.findViewById(R.id.ok_button);

        messageText.setText(message);
        okButton.setText(R.string.ok_text);
        // dismiss() is requested before the callback runs. A null okAction just closes the dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (okAction != null) {
                    okAction.run();
                }
            }
        });

        setView(view);

        setCancelable(false);
    }

    /**
     * The constructor never sets text on the title view. Only its colour is set here, so the title
     * keeps whatever text the layout gives it.
     */
    public void bindInstance(Instance instance) {
        ThemeUtils.setBodyBackground( layoutRoot, instance );
        ThemeUtils.setBodyTextColor(titleText, instance);
        ThemeUtils.setBodyTextColor(messageText, instance);
        ThemeUtils.stylePrimaryButton(okButton, instance);
    }

}
