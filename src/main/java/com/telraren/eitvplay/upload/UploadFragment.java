/*
 * A form widget that lets the user attach one file and exposes the choice through getUploadData.
 * The setters configure title, type, required flag, hint, enabled rule and read-only mode, and
 * they take effect only if called before the view is created. onCreateView styles the views from
 * the instance theme, applies the visibility rules and wires the button. The button switches
 * between two listeners. Choosing starts ActionOpenDocumentActivity, after storage permission on
 * API 23+; a successful result stores the returned UploadData and switches the button to clearing,
 * which drops the data and switches it back.
 */
package com.telraren.eitvplay.upload;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;

public class UploadFragment extends BaseFragment {
    private LinearLayout mainLayout;
    private AppCompatTextView label;
    private AppCompatTextView chooseButton;
    private CustomInputField inputField;
    private UploadData uploadData;
    private String uploadTitle;
    private String widgetType;
    private boolean required;
    private String hintText;
    private String enabledRule;
    private boolean readOnly;
    /**
     * The two listeners install each other on chooseButton, so both are kept as fields.
     */
    private View.OnClickListener chooseFileListener;
    private View.OnClickListener clearFileListener;

    /**
     * With these defaults, applyVisibility does nothing until a setter changes them.
     */
    public UploadFragment() {
        required = false;
        widgetType = "";
        uploadTitle = "";
        enabledRule = "";
        readOnly = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.upload_widget_layout, container, false);
        label = view.findViewById(R.id.upload_text_label);
        inputField = view.findViewById(R.id.upload_text_field);
        chooseButton = view.findViewById(R.id.upload_choose_btn);
        mainLayout = view.findViewById(R.id.coupom_main_layout);

        // The setter values are read here only once, which is why setters must run before the view
        // is created.
        bindInstance(getInstance());
        applyVisibility(mainLayout, required, widgetType, enabledRule, readOnly);

        // The field only shows the chosen file's name; the user never types into it.
        inputField.setEnabled(false);

        // Only the label's visibility depends on hintText; the hint text itself is not applied
        // here.
        if (hintText != null && !hintText.isEmpty()) {
            inputField.getTextInputLabel().setVisibility(View.VISIBLE);
        } else {
            inputField.getTextInputLabel().setVisibility(View.GONE);
        }

        clearFileListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputField.setText(getString(R.string.no_file_chosen));
                // Clearing makes getUploadData return null until another file is chosen.
                uploadData = null;
                chooseButton.setText(getString(R.string.choose_file));
                chooseButton.setOnClickListener(chooseFileListener);
            }
        };

        chooseFileListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Without storage permission, the request is made with code 222 and this
                        // click ends without opening the chooser.
                        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {

                            Log.d("Permission error", "You have asked for permission");
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission
                                    .READ_EXTERNAL_STORAGE}, 222);

                            return;
                        }
                    }
                } else {
                    //you dont need to worry about these stuff below api level 23
                    Log.e("Permission ok", "You already have the permission");
                }

                Intent intent = new Intent(getActivity(), ActionOpenDocumentActivity.class);
                // The chooser gets a fresh UploadData that carries only the title, and it returns
                // that object filled in.
                intent.putExtra("UPLOAD_DATA", new UploadData(uploadTitle, "", "", ""));
                // onActivityResult does not check request code 1111; it accepts any OK result that
                // carries data.
                startActivityForResult(intent,1111);
            }
        };

        chooseButton.setOnClickListener(chooseFileListener);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When permission is granted, the chooser opens without an UPLOAD_DATA extra, so it
        // creates its own empty UploadData.
        if (requestCode == 222) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), ActionOpenDocumentActivity.class);
                startActivityForResult(intent,1111);
            }
        }
    }

    public void bindInstance(Instance instance) {
        ThemeUtils.setBodyTextColor(label, instance);
        ThemeUtils.styleInputField(inputField, instance);
        ThemeUtils.styleButtonBar(chooseButton, instance);
    }

    public UploadData getUploadData() {
        return uploadData;
    }

    /**
     * Hides the whole widget when it is required and its type is non-empty and not "poll"; for
     * example, required with type "text" hides it, and required with "poll" keeps it. An enabled
     * rule of exactly "true" disables the layout unless the widget is read-only.
     */
    public void applyVisibility(LinearLayout mainLayout, boolean required,
                                String widgetType, String enabledRule, boolean readOnly) {

        if (widgetType != null && !widgetType.isEmpty() && mainLayout != null) {
            if (required && !widgetType.equals("poll")) {
                mainLayout.setVisibility(View.GONE);
            }
        }

        if (enabledRule != null && !enabledRule.isEmpty() && enabledRule.equals("true")) {
            if (!readOnly) {
                mainLayout.setEnabled(false);
            }
        }
    }

    public void setEnabledRule(String enabledRule) {
        this.enabledRule = enabledRule;
    }

    /**
     * The error stays on the field until a successful choice clears it.
     */
    public void setError(CharSequence txt) {
        inputField.setError(txt);
    }

    public void setUploadTitle(String uploadTitle) {
        this.uploadTitle = uploadTitle;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    // A result without the extra leaves uploadData null, and getFileFancyName then
                    // throws; the catch resets the field and data, and the button keeps its choose
                    // listener.
                    uploadData = (UploadData) data.getSerializableExtra("UPLOAD_DATA");
                    inputField.setError(null);
                    inputField.setText(uploadData.getFileFancyName());
                    chooseButton.setText(getString(R.string.remove_choosen_file));
                    chooseButton.setOnClickListener(clearFileListener);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    inputField.setText(getString(R.string.no_file_chosen));
                    uploadData = null;
                }
            }
        }
    }
}
