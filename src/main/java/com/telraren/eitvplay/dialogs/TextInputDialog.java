/*
 * Modal dialog that asks for text through a CustomInputField and hands it to a TextInputListener
 * when OK is pressed. Cancel only closes the dialog and does not tell the listener. The hint and
 * input type are pushed into the field's inner text view. dismiss() is overridden so that the soft
 * keyboard is hidden whichever button closes the dialog. As in the other dialogs, bindInstance
 * themes the views, and the back key and outside taps don't close it.
 */
package com.telraren.eitvplay.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

class TextInputDialog extends AlertDialog {

    private LinearLayout layoutRoot;
    private AppCompatTextView titleText;
    private AppCompatTextView messageText;
    private CustomInputField inputField;
    private AppCompatButton okButton;
    private AppCompatButton cancelButton;

    private TextInputListener listener;

    @SuppressLint("InflateParams")
    TextInputDialog(Context context, String title, String message, String hint, int inputType, TextInputListener listener) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_text_input, null);

        this.listener = listener;

        layoutRoot = view.findViewById(R.id.layout_root);
        titleText = view.findViewById(R.id.dialog_title);
        messageText = view.findViewById(R.id.dialog_text);
        inputField = view.findViewById(R.id.input_text);
        okButton = view.findViewById(R.id.ok_button);
        cancelButton = view.findViewById(R.id.cancel_button);

        // Unlike OkCancelDialog, a null or empty title leaves the layout's own title text and
        // visibility untouched.
        if (title != null && !title.isEmpty()) {
            titleText.setText(title);
        }
        messageText.setText(message);
        okButton.setText(R.string.ok_text);
        // The listener is read through TextInputDialog.this at click time and receives whatever
        // inputField.getText() returns when OK is pressed. dismiss() runs first, so the keyboard
        // is already hidden when the listener runs.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (TextInputDialog.this.listener != null) {
                    TextInputDialog.this.listener.onTextInput(inputField.getText());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        inputField.getTextInputField().setHint(hint);
        inputField.getTextInputField().setInputType(inputType);

        setView(view);

        setCancelable(false);
    }

    /**
     * Both buttons close the dialog through this override. The keyboard is hidden using the
     * focused view's window token. If nothing has focus, getCurrentFocus() returns null and the
     * resulting exception is caught and printed, and super.dismiss() still runs.
     */
    @Override
    public void dismiss() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.dismiss();
    }

    public void bindInstance(Instance instance) {
        ThemeUtils.setBodyBackground( layoutRoot, instance );
        ThemeUtils.setBodyTextColor( titleText, instance );
        ThemeUtils.setBodyTextColor( messageText, instance );
        ThemeUtils.styleInputField( inputField, instance );
        ThemeUtils.stylePrimaryButton( okButton, instance );
        ThemeUtils.styleNegativeButton( cancelButton, instance );
    }

}
