/*
 * Two-button modal confirmation dialog. The constructor fills in the title, message and labels,
 * and wires each button to dismiss the dialog and then run its optional action. DialogHelper calls
 * bindInstance before show() to apply the Instance's colours. Because the dialog is not
 * cancelable, the two buttons are the only way to close it.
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

class OkCancelDialog extends AlertDialog {

    private LinearLayout layoutRoot;
    private AppCompatTextView titleText;
    private AppCompatTextView messageText;
    private AppCompatButton okButton;
    private AppCompatButton cancelButton;

    @SuppressLint("InflateParams")
    OkCancelDialog(Context context, String title, String message, final Runnable okAction, final Runnable cancelAction, boolean yesNo, boolean showCancelButton) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ok_cancel_dialog, null);

        layoutRoot = view.findViewById(R.id.layout_root);
        titleText = view.findViewById(R.id.dialog_title);
        messageText = view.findViewById(R.id.dialog_text);
        okButton = view.findViewById(R.id.ok_button);
        cancelButton = view.findViewById(R.id.cancel_button);

        // A null or empty title collapses the title row with GONE, so no blank space is left above
        // the message.
        if (title != null && !title.isEmpty()) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        messageText.setText(message);
        // The OK label is set first so that the yesNo branch below can overwrite it. With yesNo
        // false, the cancel button keeps the label from its layout.
        okButton.setText(R.string.ok_text);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (okAction != null) {
                    okAction.run();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });
        if(yesNo){
            okButton.setText(R.string.yes_txt);
            cancelButton.setText(R.string.no_txt);
        }
        // Hidden with GONE. Its click listener stays attached, but the button can't be pressed.
        if (!showCancelButton) {
            cancelButton.setVisibility(View.GONE);
        }

        setCancelable(false);

        setView(view);
    }

    public void bindInstance(Instance instance) {
        ThemeUtils.setBodyBackground( layoutRoot, instance );
        ThemeUtils.setBodyTextColor( titleText, instance );
        ThemeUtils.setBodyTextColor( messageText, instance );
        ThemeUtils.stylePrimaryButton( okButton, instance );
        ThemeUtils.styleNegativeButton( cancelButton, instance );
    }

}
