/*
 * Composite view that pairs an optional label with an auto-complete text input. It is configured
 * from custom XML attributes and then driven through pass-through methods that forward to the
 * inner input. The constructor inflates the layout, reads colors, hint, background and three
 * android attributes, and recycles the attribute array even if setup throws. Callers such as the
 * card form read text and set errors, filters and watchers through this wrapper rather than the
 * inner view.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;

public class CustomInputField extends LinearLayout {
    private AppCompatTextView labelView;
    private AppCompatAutoCompleteTextView inputField;

    public CustomInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.custom_text_input, this);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomInputField, 0, 0);

        try {
            labelView = findViewById(R.id.text_input_label);
            // Unset colors default to black, including the label background.
            labelView.setTextColor(styledAttrs.getColor(R.styleable.CustomInputField_labelTextColor, Color.BLACK));
            labelView.setBackgroundColor(styledAttrs.getColor(R.styleable.CustomInputField_labelTextBackground, Color.BLACK));
            String labelText = styledAttrs.getString(R.styleable.CustomInputField_labelText);
            // The label is hidden when no text is given, so an unlabeled field takes no space for
            // it.
            if (labelText != null && !labelText.isEmpty()) {
                labelView.setText(labelText);
                labelView.setVisibility(VISIBLE);
            } else {
                labelView.setVisibility(GONE);

            }

            inputField = findViewById(R.id.text_input_field);
            inputField.setTextColor(styledAttrs.getColor(R.styleable.CustomInputField_fieldTextColor, Color.BLACK));
            inputField.setHintTextColor(styledAttrs.getColor(R.styleable.CustomInputField_fieldHintColor, Color.BLACK));
            inputField.setHint(styledAttrs.getString(R.styleable.CustomInputField_fieldHint));
            inputField.setBackground(styledAttrs.getDrawable(R.styleable.CustomInputField_fieldInputBackground));

            // Only attributes actually declared in XML are iterated, so maxLength, imeOptions and
            // inputType are changed only when present. A later setFilters call replaces the
            // maxLength filter set here.
            int indexCount = styledAttrs.getIndexCount();
            for (int i = 0; i < indexCount; i++) {
                int attr = styledAttrs.getIndex(i);
                switch (attr) {
                    case R.styleable.CustomInputField_android_maxLength:
                        int max_length = styledAttrs.getInt(attr, 0);
                        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max_length)});
                        break;
                    case R.styleable.CustomInputField_android_imeOptions:
                        inputField.setImeOptions(styledAttrs.getInt(attr, 0));
                        break;
                    case R.styleable.CustomInputField_android_inputType:
                        inputField.setInputType(styledAttrs.getInt(attr, 0));
                        break;
                }
            }
        } finally {
            // The finally block returns the TypedArray to the framework even if a lookup above
            // throws.
            styledAttrs.recycle();
        }
    }

    public void addTextWatcher(TextWatcher watcher) {
        inputField.addTextChangedListener(watcher);
    }

    public String getText() {
        return inputField.getText().toString();
    }

    public AppCompatAutoCompleteTextView getTextInputField() {
        return inputField;
    }

    public AppCompatTextView getTextInputLabel() {
        return labelView;
    }

    /**
     * Only the inner input is enabled or disabled; super is not called, so the container keeps its
     * own enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        inputField.setEnabled(enabled);
    }

    public void setError(CharSequence error) {
        inputField.setError(error);
    }

    public void setFilters(InputFilter[] inputFilters) {
        inputField.setFilters(inputFilters);
    }

    public void setHint(String hint) {
        inputField.setHint(hint);
    }

    public void setLabelText(String labelText) {
        labelView.setText(labelText);
    }

    public void setLabelTextColor(int color) {
        labelView.setTextColor(color);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        inputField.setOnEditorActionListener(listener);
    }

    public void setSelection(int length) {
        inputField.setSelection(length);
    }

    public void setText(String text) {
        inputField.setText(text);
    }

    public void setTextColor(int color) {
        inputField.setTextColor(color);
    }
}
