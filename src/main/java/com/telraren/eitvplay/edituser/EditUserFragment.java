/*
 * Builds and submits a user registration or profile-edit form. On view creation it asks the server
 * for either the new-user custom fields or the existing user's data, and the Retrofit callback
 * then fills the fixed fields and builds one input view for each server-defined custom field.
 * fieldViews ties each CustomField to its input (a text field, a date TextView, a CheckBoxGroup, a
 * RadioGroup or a Spinner). submitForm walks that map to turn each input back into a string and
 * packs the results as numbered PropertiesAttributes onto either FormUserData or SocialUserData.
 * The instance, user and social data must be set before onCreateView, because it reads them to
 * decide what to show and what to request.
 */
package com.telraren.eitvplay.edituser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Property;
import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.MultiValueCustomField;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.GenericUser;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.model.user.UserInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.PropertiesAttributes;
import com.telraren.eitvcloudapi.network.requests.posts.login.FormUserData;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.FormUserResponse;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.DatePickerClickListener;
import com.telraren.eitvplay.drawer.ThemeUtils;
import com.telraren.eitvplay.dialogs.DialogHelper;
import com.telraren.eitvplay.fragments.BaseFragment;
import com.telraren.eitvplay.upload.UploadFragment;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.eitvplay.userinterface.widgets.InstanceSpinnerAdapter;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The fragment is its own Retrofit callback for every request it sends, so onResponse and
 * onFailure receive field loads, form submissions and status replies alike and must tell them
 * apart by body type.
 */
public class EditUserFragment extends BaseFragment implements retrofit2.Callback {
    private NestedScrollView scrollView;
    private LinearLayout formLayout;
    private CustomInputField nameField;
    private CustomInputField emailField;
    private CustomInputField emailConfirmField;
    private CustomInputField passwordField;
    private CustomInputField passwordConfirmField;
    private AppCompatTextView languageLabel;
    private RadioGroup languageGroup;
    private AppCompatRadioButton englishButton;
    private AppCompatRadioButton portugueseButton;
    private AppCompatRadioButton spanishButton;
    private AppCompatRadioButton germanButton;
    private LinearLayout customFieldsLayout;
    private ProgressBar progressBar;
    private AppCompatButton sendButton;
    private AppCompatCheckBox termsCheckBox;
    /**
     * When non-null the form runs in social mode: onCreateView hides name, email and password and
     * adds no upload fragment, submitForm skips fixed-field validation, and this object is sent
     * instead of FormUserData.
     */
    private SocialUserData socialUserData;
    /**
     * Receives the outcome of a successful submission; it may be null, and then onResponse takes
     * no action on success.
     */
    private SocialLoginListener listener;

    /**
     * Child fragment added only in form mode; submitForm reads its UploadData when sending a new
     * or edited user.
     */
    private UploadFragment uploadFragment;
    /**
     * Set from the field-loading response; its custom_fields decide which inputs are built, and
     * userInfo.properties supplies their saved values.
     */
    private GenericUser genericUser;
    private Instance instance;
    /**
     * Set in onCreateView from whether a user was given; in edit mode an empty password passes
     * validation, while a new user must always supply one.
     */
    private boolean isEditMode;

    private User user;

    // relaciona cada objeto de campo personalizado com sua view de inserção de valores
    private Map<CustomField, Object> fieldViews;

    /**
     * Builds or refreshes the spinner for a combo_box field. A null spinner is inflated fresh; an
     * existing one (passed from onParentSpinnerChanged) gets a new adapter in place. Only options
     * whose parent_value is empty, or equals the parent spinner's 1-based selected position as
     * text, are listed, so a child spinner shows just the options belonging to the parent's
     * current choice.
     */
    private void populateSpinner(AppCompatSpinner userInputSpinner, CustomField customField, Context context, String currentLanguage) {
        if (userInputSpinner == null) {
            userInputSpinner = (AppCompatSpinner) LayoutInflater.from(context).inflate(R.layout.model_spinner, null);
        }

        // The view id is the numeric field id; onParentSpinnerChanged compares it with each
        // child's parent_id to find the spinners to refill. A non-numeric id throws
        // NumberFormatException here.
        userInputSpinner.setId(Integer.parseInt(customField.id));

        String parentSelectedOption = "";
        String parentId = customField.parent_id;
        if (parentId != null && !parentId.isEmpty()) {
            CustomField parent = genericUser.findParent(customField.parent_id);
            if (parent != null) {
                // Reading the parent's view from fieldViews depends on the parent field having
                // been built earlier in the buildCustomFields loop, which fills the map in
                // custom_fields order.
                Spinner parentSpinner = (Spinner) fieldViews.get(parent);
                // The position is 0-based while stored parent values are 1-based. For example,
                // with the parent's third option selected, position 2 becomes "3", and only
                // children with parent_value "3" (plus unparented ones) remain.
                parentSelectedOption += parentSpinner.getSelectedItemPosition() + 1;
                Log.d("aa", "b");
            }
        }

        // The list keeps the order of multi_values_list after filtering, and the adapter position
        // of each kept option plus one is what submitForm sends as the field value.
        List<String> values = new LinkedList<>();
        for (MultiValueCustomField multiValue : customField.multi_values_list) {
            if ((!parentSelectedOption.isEmpty() && multiValue.parent_value.equals(parentSelectedOption))
                    || multiValue.parent_value.isEmpty()) {
                values.add(CustomField.getFieldValueByLanguage(multiValue, currentLanguage));
            }
        }

        //create an adapter to describe how the items are displayed, adapters are used in several places in android.
        //There are multiple variations of this, but this is the basic variant.
        ArrayAdapter<String> spinnerAdapter;

        // The themed branch uses InstanceSpinnerAdapter styled from the instance. The default
        // branch tints the spinner background, sets full-width layout params and uses a plain
        // ArrayAdapter. Both tag each row view with its label text.
        if (instance != null && ThemeUtils.isThemeEnabled()) {
            spinnerAdapter = new InstanceSpinnerAdapter(context, R.layout.model_spinner_item, values, instance) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    view.setTag(getItem(position));
                    return view;
                }
            };
        } else {
            userInputSpinner.getBackground().setColorFilter(getResources().getColor(R.color.default_spinner_color_filter), PorterDuff.Mode.SRC_ATOP);
            userInputSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            spinnerAdapter = new ArrayAdapter<String>(context, R.layout.model_spinner_item, values) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    view.setTag(getItem(position));
                    return view;
                }
            };
        }

        //set the ArrayAdapter to the spinner
        userInputSpinner.setAdapter(spinnerAdapter);

        // Any selection change on this spinner goes to onParentSpinnerChanged, which refills every
        // child spinner whose parent_id equals this spinner's id.
        userInputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner) parent;
                onParentSpinnerChanged(spinner);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Popula selecao do spinner
        Property spinnerField = findProperty(genericUser.userInfo.properties, customField.id);
        // The saved value is 1-based: "2" selects position 1. A missing or non-numeric value
        // leaves fieldValue at -1, so the default selection stays. property_id is copied so that
        // submitForm sends it as the id of this field's PropertiesAttributes.
        if (spinnerField != null) {
            int fieldValue = -1;
            try {
                fieldValue = Integer.parseInt(spinnerField.value) - 1;
            } catch (Exception ignore) {
            }
            if (fieldValue >= 0) {
                userInputSpinner.setSelection(fieldValue);
            }

            customField.property_id = spinnerField.id;
        }
        // On a refresh the same spinner is already a value in fieldViews, so it is neither
        // re-added to the layout nor put again. This also keeps onParentSpinnerChanged's iteration
        // over the map's keys undisturbed. Only a newly inflated spinner is registered and
        // appended after its label.
        if (!fieldViews.containsValue(userInputSpinner)) {
            fieldViews.put(customField, userInputSpinner);
            customFieldsLayout.addView(userInputSpinner);
        }
    }

    /**
     * Clears customFieldsLayout and then, for each custom field in server order, adds a label
     * (prefixed "* " when required) followed by an input chosen by field_type and prefilled from
     * the user's saved properties. Each input is registered in fieldViews, which submitForm later
     * walks in the same order. A field_type other than the five handled gets only its label.
     */
    @SuppressLint("InflateParams")
    private void buildCustomFields(GenericUser user) {
        // A null or empty list returns before the layout is cleared, so any views built earlier
        // stay in place.
        if (user.custom_fields == null || user.custom_fields.size() <= 0) {
            return;
        }

        customFieldsLayout.removeAllViews();

        Context context = getContext();
        // A fragment that is not attached has no context; nothing is built then.
        if (context == null) return;

        // Labels use the instance language by default. An existing user, recognised by a non-empty
        // email, switches them to the user's own language.
        String language = instance.instanceInfo.language;
        if (user.userInfo.email != null && !user.userInfo.email.isEmpty())
            language = user.userInfo.language;


        for (CustomField customField : user.custom_fields) {


            AppCompatTextView textView = (AppCompatTextView) LayoutInflater.from(getContext()).inflate(R.layout.model_textview, null);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // setPadding takes pixels, so the 20-pixel padding looks smaller on denser screens.
            textView.setPadding(20, 20, 20, 20);
            String editTextLabel = CustomField.getFieldNameByLanguage(customField, language);
            textView.setText((customField.required ? "* " : "") + editTextLabel);

            if (instance != null && ThemeUtils.isThemeEnabled()) {
                ThemeUtils.setBodyTextColor(textView, instance);
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.default_input_label));
            }

            customFieldsLayout.addView(textView);

            switch (customField.field_type) {
                case "text_box":
                    LinearLayout editLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.model_edittext, null);

                    final CustomInputField customInputField = editLayout.findViewById(R.id.edit_text);
                    // Text custom fields accept at most 100 characters.
                    customInputField.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(100)
                    });

                    if (instance != null && ThemeUtils.isThemeEnabled()) {
                        ThemeUtils.styleInputField(customInputField, instance);
                    } else {
                        customInputField.setTextColor(context.getResources().getColor(R.color.default_input_text_color));
                        // The hint repeating the field name is set only in the unthemed branch;
                        // the themed styling is left to ThemeUtils.
                        customInputField.setHint(CustomField.getFieldNameByLanguage(customField, language));
                    }

                    //popula texto do campo inserido pelo usuario
                    Property textField = findProperty(user.userInfo.properties, customField.id);
                    if (textField != null) {
                        customInputField.setText(textField.value);

                        // Remembering the saved property's id lets submitForm send it with the new
                        // value.
                        customField.property_id = textField.id;
                    }

                    fieldViews.put(customField, customInputField);
                    customFieldsLayout.addView(editLayout);
                    break;
                case "date_picker":
                    AppCompatTextView dateTextView = (AppCompatTextView) LayoutInflater.from(context).inflate(R.layout.model_textview, null);
                    dateTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    dateTextView.setPadding(20, 20, 20, 20);

                    if (instance != null && ThemeUtils.isThemeEnabled()) {
                        ThemeUtils.styleFrameTextView(dateTextView, instance);
                    } else {
                        dateTextView.setTextColor(context.getResources().getColor(R.color.default_input_text_color));
                        dateTextView.setBackground(context.getResources().getDrawable(R.drawable.default_radio_background));
                        dateTextView.setHintTextColor(context.getResources().getColor(R.color.default_input_hint_color));
                    }

                    // Taps on the date view are handled by DatePickerClickListener, which receives
                    // this same view to write into.
                    dateTextView.setOnClickListener(new DatePickerClickListener(context, dateTextView));

                    //popula texto do campo inserido pelo usuario
                    try {
                        Property dateField = findProperty(user.userInfo.properties, customField.id);
                        if (dateField != null && dateField.value != null && !dateField.value.isEmpty()) {
                            customField.property_id = dateField.id;

                            // Saved dates use the yyyy-MM-dd server format and are shown in the
                            // device locale's pattern from CommonUtils.getDatePattern; submitForm
                            // converts back the same way. Any parse failure is printed, and the
                            // view is left empty.
                            SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            String localFormat = CommonUtils.getDatePattern(Locale.getDefault());
                            SimpleDateFormat dateFormatter = new SimpleDateFormat(localFormat, Locale.getDefault());
                            String text = dateFormatter.format(server.parse(dateField.value));
                            dateTextView.setText(text);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    fieldViews.put(customField, dateTextView);
                    customFieldsLayout.addView(dateTextView);
                    break;
                case "check_box":
                    // CheckBoxGroup is not a view: each box is added straight to
                    // customFieldsLayout, and the group only tracks them in option order so
                    // indexes match 1-based stored values minus one.
                    CheckBoxGroup checkBoxGroup = new CheckBoxGroup();
                    for (int j = 0; j < customField.multi_values_list.size(); j++) {
                        MultiValueCustomField multiValueCustomField = customField.multi_values_list.get(j);

                        AppCompatCheckBox appCompatCheckBox;
                        if (instance != null && ThemeUtils.isThemeEnabled()) {
                            appCompatCheckBox = new AppCompatCheckBox(getContext());
                            ThemeUtils.styleCheckBox(appCompatCheckBox, instance);
                        } else {
                            appCompatCheckBox = (AppCompatCheckBox) LayoutInflater.from(context).inflate(R.layout.model_checkbox, null);
                        }

                        // Below API 22 the box uses the platform's holo check drawable, looked up
                        // by name at runtime.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            int resource = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
                            appCompatCheckBox.setButtonDrawable(resource);
                        }
                        appCompatCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        appCompatCheckBox.setText(CustomField.getFieldValueByLanguage(multiValueCustomField, language));

                        checkBoxGroup.add(appCompatCheckBox);
                        customFieldsLayout.addView(appCompatCheckBox);
                    }

                    //popula selecao das checkboxegroup
                    Property checkBoxField = findProperty(user.userInfo.properties, customField.id);
                    if (checkBoxField != null) {

                        try {
                            if (checkBoxField.value != null && !checkBoxField.value.isEmpty()) {
                                // The saved value is pipe-separated 1-based indexes. For "|1|3|",
                                // StringTokenizer skips the empty tokens and yields 1 and 3, which
                                // check boxes 0 and 2. A non-numeric token ends the loop via the
                                // catch, but boxes already checked stay checked.
                                StringTokenizer stringTokenizer = new StringTokenizer(checkBoxField.value, "|");
                                while (stringTokenizer.hasMoreTokens()) {
                                    int fieldValue = Integer.parseInt(stringTokenizer.nextToken()) - 1;
                                    checkBoxGroup.check(fieldValue);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        customField.property_id = checkBoxField.id;
                    }

                    fieldViews.put(customField, checkBoxGroup);
                    break;
                case "radio_button":
                    // The radio group is created in code rather than inflated; its buttons are the
                    // field's options in list order.
                    RadioGroup radioGroup = new RadioGroup(context);
                    radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    for (int j = 0; j < customField.multi_values_list.size(); j++) {
                        MultiValueCustomField multiValueCustomField = customField.multi_values_list.get(j);

                        AppCompatRadioButton appCompatRadioButton;
                        if (instance != null && ThemeUtils.isThemeEnabled()) {
                            appCompatRadioButton = new AppCompatRadioButton(getContext());
                            ThemeUtils.styleCheckBox(appCompatRadioButton, instance);
                        } else {
                            appCompatRadioButton = (AppCompatRadioButton) LayoutInflater.from(context).inflate(R.layout.model_radio, null);
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            int resource = Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");
                            appCompatRadioButton.setButtonDrawable(resource);
                        }
                        appCompatRadioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        appCompatRadioButton.setText(CustomField.getFieldValueByLanguage(multiValueCustomField, language));

                        //popula selecao do radiobuttongroup
                        Property radioButtonField = findProperty(user.userInfo.properties, customField.id);
                        if (radioButtonField != null) {
                            customField.property_id = radioButtonField.id;

                            int fieldValue = -1;
                            try {
                                fieldValue = Integer.parseInt(radioButtonField.value) - 1;
                            } catch (Exception ignore) {
                            }

                            if (j == fieldValue) {
                                appCompatRadioButton.setChecked(true);
                            } else {
                                appCompatRadioButton.setChecked(false);
                            }
                        }

                        radioGroup.addView(appCompatRadioButton);
                    }
                    fieldViews.put(customField, radioGroup);
                    customFieldsLayout.addView(radioGroup);
                    break;
                case "combo_box":
                    // populateSpinner adds the spinner to the layout and registers it in
                    // fieldViews itself, so this case has nothing more to do.
                    populateSpinner(null, customField, context, language);
            }
        }
    }

    /**
     * Finds every field whose numeric parent_id equals the changed spinner's view id (the parent's
     * field id set in populateSpinner) and refills its spinner with the options matching the new
     * selection. Fields with an empty or non-numeric parent_id are skipped, and any exception
     * thrown in the loop is printed rather than propagated.
     */
    private void onParentSpinnerChanged(Spinner parent) {
        int spinnerId = parent.getId();
        try {
            Context context = getContext();
            if (context == null) return;


            // Language starts empty when there is no instance, unlike buildCustomFields, which
            // reads the instance directly. A user with a non-empty email overrides it with their
            // own language.
            String language = "";
            if (instance != null) {
                language = instance.instanceInfo.language;
            }
            if (genericUser.userInfo.email != null && !genericUser.userInfo.email.isEmpty())
                language = genericUser.userInfo.language;

            // repopula os spinners filhos do spinner atual
            for (CustomField customField : fieldViews.keySet()) {
                if (customField.parent_id == null || customField.parent_id.isEmpty()) {
                    continue;
                }

                int parentCustomFieldId;
                try {
                    parentCustomFieldId = Integer.parseInt(customField.parent_id);
                } catch (Exception e) {
                    continue;
                }

                if (spinnerId != parentCustomFieldId) {
                    continue;
                }

                // The child must have been built as a combo_box for this cast to work;
                // populateSpinner then refreshes it without changing fieldViews, so iterating the
                // keys here stays valid.
                AppCompatSpinner mAppCompatSpinner = (AppCompatSpinner) fieldViews.get(customField);
                populateSpinner(mAppCompatSpinner, customField, context, language);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty email means a new user: only the instance's language is preselected. Otherwise
     * name, both email fields and the user's language are filled in. For Facebook or Google
     * accounts the password fields are hidden and the upload fragment is removed from the child
     * fragment manager.
     */
    private void fillUserInfo(UserInfo userInfo) {
        if (userInfo.email == null || userInfo.email.isEmpty()) {
            selectLanguage(instance.instanceInfo.language);
        } else {
            nameField.setText(userInfo.name);
            emailField.setText(userInfo.email);
            emailConfirmField.setText(userInfo.email);
            selectLanguage(userInfo.language);

            if (userInfo.facebook || userInfo.google) {
                passwordField.setVisibility(View.GONE);
                passwordConfirmField.setVisibility(View.GONE);

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(uploadFragment);
                transaction.commit();
            }
        }
    }

    /**
     * Linear search by custom_field_id that returns the first match, or null when none matches;
     * the list itself must not be null.
     */
    private Property findProperty(List<Property> list, String id) {
        for (Property property : list) {
            if (property.custom_field_id.equals(id)) {
                return property;
            }
        }
        return null;
    }

    /**
     * Only the four codes listed change the radio buttons; any other code leaves the current
     * checks as they are. A null language throws NullPointerException, as a switch on a null
     * String does.
     */
    private void selectLanguage(String language) {
        switch (language) {
            case "en":
                englishButton.setChecked(true);
                break;
            case "pt":
                portugueseButton.setChecked(true);
                break;
            case "es":
                spanishButton.setChecked(true);
                break;
            case "de":
                germanButton.setChecked(true);
        }
    }

    /**
     * Runs in two phases. In form mode it first validates the fixed fields and, on any error,
     * scrolls to the top and stops. In both modes it then turns every custom-field view into a
     * string, gathers missing required fields and the terms check into one message, and shows that
     * message instead of sending when anything is missing. Otherwise it sends a social, new-user
     * or edit-user request and shows the progress bar.
     */
    private void submitForm() {
        FormUserData formUserData = new FormUserData();

        if (socialUserData == null) {
            // Reset errors.
            nameField.setError(null);
            emailField.setError(null);
            emailConfirmField.setError(null);
            passwordField.setError(null);
            passwordConfirmField.setError(null);

            // Store values at the time of the login attempt.
            formUserData.name = nameField.getText();
            formUserData.email = emailField.getText();
            formUserData.password = passwordField.getText();
            formUserData.email_confirmation = emailConfirmField.getText();
            formUserData.password_confirmation = passwordConfirmField.getText();
            if (englishButton.isChecked()) {
                formUserData.language = "en";
            } else if (portugueseButton.isChecked()) {
                formUserData.language = "pt";
            } else if (spanishButton.isChecked()) {
                formUserData.language = "es";
            } else if (germanButton.isChecked()) {
                formUserData.language = "de";
            }

            // cancel only accumulates, so every invalid field gets its error shown in one pass
            // instead of stopping at the first.
            boolean cancel = false;

            // Check for a valid name.
            boolean validName = !formUserData.name.isEmpty();

            boolean validEmail = !TextUtils.isEmpty(formUserData.email) && Patterns.EMAIL_ADDRESS.matcher(formUserData.email).matches();
            boolean validConfirmEmail = !TextUtils.isEmpty(formUserData.email_confirmation) && Patterns.EMAIL_ADDRESS.matcher(formUserData.email_confirmation).matches();

            if (!validName) {
                cancel = true;
                nameField.setError(getResources().getString(R.string.invalid_name));
            }
            if (!validEmail) {
                cancel = true;
                emailField.setError(getResources().getString(R.string.invalid_email));
            }
            // Check for a valid confirm email
            if (!validConfirmEmail) {
                cancel = true;
                emailConfirmField.setError(getResources().getString(R.string.invalid_email));
            }
            // This mismatch message overwrites any invalid_email error on the confirmation field,
            // and it applies only when a confirmation was typed; an empty confirmation already
            // fails validConfirmEmail above.
            if (!formUserData.email.equals(formUserData.email_confirmation) && !formUserData.email_confirmation.isEmpty()) {
                cancel = true;
                emailConfirmField.setError(getResources().getString(R.string.wrong_email_confirmation));
            }

            // Check for a valid password.
            if (isEditMode) {
                if (!formUserData.password.equals(formUserData.password_confirmation)) {
                    cancel = true;
                    passwordConfirmField.setError(getResources().getString(R.string.wrong_password_confirmation));
                }
                if (!formUserData.password.isEmpty() && formUserData.password.length() < 6) {
                    cancel = true;
                    passwordField.setError(getResources().getString(R.string.short_password));
                }
            } else {
                // Check for a valid confirm password.
                if (!formUserData.password.equals(formUserData.password_confirmation)) {
                    cancel = true;
                    passwordConfirmField.setError(getResources().getString(R.string.wrong_password_confirmation));
                }

                // A new user needs a password of six or more characters; an empty one fails here
                // as well as any shorter one.
                if (formUserData.password.length() < 6) {
                    cancel = true;
                    passwordField.setError(getResources().getString(R.string.short_password));
                }
            }

            // Returning here means custom fields and the terms checkbox are checked only after the
            // fixed fields pass.
            if (cancel) {
                // There was an error; don't attempt login.
                scrollView.smoothScrollTo(0, 0);
                return;
            }
        }

        // Names of missing required fields are shown in the instance language, not the user's.
        String language = instance.instanceInfo.language;

        List<String> missingFields = new LinkedList<>();

        SocialUserData socialUserData = this.socialUserData;
        if (socialUserData != null) {
            // A fresh map on every attempt prevents entries from an earlier failed submit from
            // piling up. Its keys are "0", "1", ... in fieldViews order.
            socialUserData.properties_attributes = new LinkedHashMap<>();

            if (englishButton.isChecked()) {
                socialUserData.language = "en";
            } else if (portugueseButton.isChecked()) {
                socialUserData.language = "pt";
            } else if (spanishButton.isChecked()) {
                socialUserData.language = "es";
            } else if (germanButton.isChecked()) {
                socialUserData.language = "de";
            }

        } else {
            formUserData.properties_attributes = new LinkedHashMap<>();
        }
        int counter = 0;
        for (CustomField customField : fieldViews.keySet()) {
            // Resetting first means a value from an earlier attempt, or a date that fails to
            // parse, is not reused.
            customField.userInputValue = "";

            switch (customField.field_type) {
                case "text_box":
                    // recolhe valor do campo texto
                    final CustomInputField editText = (CustomInputField) fieldViews.get(customField);
                    customField.userInputValue = editText.getText();
                    break;
                case "date_picker":
                    // recolhe valor do campo data
                    TextView dateTextView = (TextView) fieldViews.get(customField);

                    try {
                        String localFormat = CommonUtils.getDatePattern(Locale.getDefault());
                        SimpleDateFormat dateFormatter = new SimpleDateFormat(localFormat, Locale.getDefault());
                        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                        // This reverses the formatting done in buildCustomFields. An empty or
                        // unparseable date leaves the value as "", which is then reported if the
                        // field is required.
                        String date = server.format(dateFormatter.parse(dateTextView.getText().toString()));

                        customField.userInputValue = date;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;
                case "check_box":
                    // recolhe multiplos valores do checkboxgroup
                    CheckBoxGroup checkBoxGroup = (CheckBoxGroup) fieldViews.get(customField);
                    List<CheckBox> appCompatCheckBoxList = checkBoxGroup.getCheckBoxes();

                    for (int j = 0; j < appCompatCheckBoxList.size(); j++) {
                        CheckBox checkBox = appCompatCheckBoxList.get(j);

                        if (checkBox.isChecked()) {
                            // Each checked box appends its 1-based index wrapped in pipes, and the
                            // replace joins neighbours: boxes 1 and 3 give "|1||3|", which becomes
                            // "|1|3|", the same form buildCustomFields tokenizes. With nothing
                            // checked the value stays "".
                            customField.userInputValue += "|" + (j + 1) + "|";
                        }
                    }
                    customField.userInputValue = customField.userInputValue.replace("||", "|");

                    break;
                case "radio_button":
                    // recolhe valor do radiobuttongroup
                    RadioGroup radioGroup = (RadioGroup) fieldViews.get(customField);
                    for (int j = 0; j < radioGroup.getChildCount(); j++) {
                        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(j);
                        if (radioButton.isChecked()) {
                            // Only the first checked button counts, as its 1-based index; with
                            // none checked the value stays "".
                            customField.userInputValue = "" + (j + 1);
                            break;
                        }
                    }
                    break;
                case "combo_box":
                    // recolhe valor do combobox
                    android.widget.Spinner spinner = (android.widget.Spinner) fieldViews.get(customField);
                    int selectedSpinnerPosition = spinner.getSelectedItemPosition();

                    // The value is position plus one. With no items getSelectedItemPosition
                    // returns -1, giving "0", which is never empty and so never reported as
                    // missing.
                    customField.userInputValue = "" + (selectedSpinnerPosition + 1);
                    break;

            }
            // Only required fields whose value ended up as an empty string are listed as missing.
            if (customField.required && customField.userInputValue.isEmpty()) {
                missingFields.add(CustomField.getFieldNameByLanguage(customField, language));
            }

            //popula o id do fieldattribute
            PropertiesAttributes propertiesAttributes = new PropertiesAttributes();
            // property_id is set only when a saved property was found during building; otherwise
            // it keeps whatever the CustomField object already held.
            propertiesAttributes.id = customField.property_id;
            propertiesAttributes.custom_field_id = customField.id;
            propertiesAttributes.value = customField.userInputValue;

            if (socialUserData != null) {
                socialUserData.properties_attributes.put("" + counter, propertiesAttributes);
            } else {
                formUserData.properties_attributes.put("" + counter, propertiesAttributes);
            }

            counter++;
        }


        StringBuilder message = new StringBuilder();
        for (String fieldName : missingFields) {
            // Each missing field goes on its own line marked "* ", and an unticked terms box adds
            // one more line of the same kind.
            message.append("\n* ").append(fieldName);
        }

        boolean checked = termsCheckBox.isChecked();
        if (!checked) {
            message.append("\n* ").append(getString(R.string.must_accept_terms));
        }

        String messageString = message.toString();
        // A non-empty message means something is missing: it is shown under the required-fields
        // header and nothing is sent.
        if (!messageString.isEmpty()) {
            messageString = getString(R.string.required_fields_warning) + "\n" + messageString;
            showMessage(messageString);
            return;
        }


        // Request
        if (socialUserData != null) {
            // Social mode sends socialUserData with no upload. Form mode attaches the upload
            // fragment's data and picks a new-user or edit-user request by whether a user was set.
            HttpRequester.submitNewSocialUser(this, socialUserData);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            UploadData uploadData = uploadFragment.getUploadData();

            // New user mode
            if (user == null) {
                HttpRequester.submitNewUser(this, formUserData, uploadData);
            } else {
                HttpRequester.submitFormEditUser(this, user.userInfo.id, formUserData, uploadData);
            }

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void showMessage(String message) {
        // Every error dialog also jumps the form back to the top, where the fixed fields and their
        // error marks are.
        DialogHelper.showError(getContext(), instance, message);

        scrollView.scrollTo(0, 0);
    }

    /**
     * Marks the name, email and password fields with the first server message for each. The
     * generic register_error dialog is shown in every case, even when the response or its errors
     * are null.
     */
    private void showErrors(FormUserResponse response) {
        if (response != null &&
                response.errors != null &&
                response.errors.user != null) {

            if (response.errors.user.name != null && response.errors.user.name.size() > 0) {
                nameField.setError(response.errors.user.name.get(0));
            }
            if (response.errors.user.email != null && response.errors.user.email.size() > 0) {
                emailField.setError(response.errors.user.email.get(0));
            }
            if (response.errors.user.password != null && response.errors.user.password.size() > 0) {
                passwordField.setError(response.errors.user.password.get(0));
            }
        }

        showMessage(getString(R.string.register_error));
    }

    /**
     * Opens the terms dialog and hands it two Runnables, so the checkbox ends up reflecting
     * whichever one DialogHelper runs.
     */
    private void showTerms() {
        Runnable accepted = new Runnable() {
            @Override
            public void run() {
                termsCheckBox.setChecked(true);
            }
        };

        Runnable notAccepted = new Runnable() {
            @Override
            public void run() {
                termsCheckBox.setChecked(false);
            }
        };

        DialogHelper.showTermsOfService(getContext(), instance, accepted, notAccepted);
    }


    /**
     * Binds the views, adds the upload fragment in form mode, applies theme styles, wires the
     * terms and send handlers, hides the form until data arrives and sends the first request. The
     * instance, user and social data are all read here, so their setters must run earlier.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_user_fragment, container, false);

        scrollView = rootView.findViewById(R.id.edit_user_scroll);
        formLayout = rootView.findViewById(R.id.edit_user_form_layout);
        nameField = rootView.findViewById(R.id.edit_user_name);
        emailField = rootView.findViewById(R.id.edit_user_email);
        emailConfirmField = rootView.findViewById(R.id.edit_user_email_confirm);
        passwordField = rootView.findViewById(R.id.edit_user_password);
        passwordConfirmField = rootView.findViewById(R.id.edit_user_pass_confirm);
        languageLabel = rootView.findViewById(R.id.edit_user_language_label);
        languageGroup = rootView.findViewById(R.id.edit_user_radio_group);
        englishButton = rootView.findViewById(R.id.edit_user_radio_english);
        portugueseButton = rootView.findViewById(R.id.edit_user_radio_ptbr);
        spanishButton = rootView.findViewById(R.id.edit_user_radio_spanish);
        germanButton = rootView.findViewById(R.id.edit_user_radio_german);
        customFieldsLayout = rootView.findViewById(R.id.edit_user_custom_layout);
        sendButton = rootView.findViewById(R.id.edit_user_send_button);
        progressBar = rootView.findViewById(R.id.edit_user_progress);
        termsCheckBox = rootView.findViewById(R.id.edit_user_sevice_terms_check);

        // The upload fragment gets the instance right away, so onInstanceUpdated has to run before
        // this.
        if (socialUserData == null) {
            uploadFragment = new UploadFragment();
            uploadFragment.onInstanceUpdated(instance);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.edit_user_upload_layout, uploadFragment);
            transaction.commit();
        }

        // cores
        applyStyles();

        ((AppCompatTextView) rootView.findViewById(R.id.edit_user_sevice_terms_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTerms();
            }
        });

        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ticking the box opens the dialog; unticking it takes effect without one.
                if (termsCheckBox.isChecked()) {
                    // lauch dialog
                    showTerms();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // envia o formulario
                submitForm();
            }
        });
        // The form stays hidden until onResponse receives a GenericUser and builds the fields.
        formLayout.setVisibility(View.GONE);

        // fieldViews is created here and nulled in onDestroy, so custom-field building and
        // submission rely on the view having been created.
        fieldViews = new LinkedHashMap<>();

        // Desabilita autofill quando Api level for >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getActivity() != null)
                getActivity().getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        if (socialUserData != null) {
            nameField.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            emailConfirmField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            passwordConfirmField.setVisibility(View.GONE);
        }

        // request

        // New user mode -
        if (user == null) {
            HttpRequester.requestNewUserCustomFields(this);
            isEditMode = false;
        } else {

            HttpRequester.requestEditUser(this, user.userInfo.id);
            isEditMode = true;
        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fieldViews != null)
            fieldViews.clear();
        fieldViews = null;
        socialUserData = null;
        uploadFragment = null;
        listener = null;
    }

    @Override
    public void onInstanceUpdated(Instance instance) {
        this.instance = instance;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Every call receives the instance, so onInstanceUpdated must run before onCreateView calls
     * this.
     */
    public void applyStyles() {
        ThemeUtils.setBodyBackground(scrollView, instance);
        ThemeUtils.styleInputField(nameField, instance);
        ThemeUtils.styleInputField(emailField, instance);
        ThemeUtils.styleInputField(emailConfirmField, instance);
        ThemeUtils.styleInputField(passwordField, instance);
        ThemeUtils.styleInputField(passwordConfirmField, instance);
        ThemeUtils.setBodyTextColor(languageLabel, instance);
        ThemeUtils.setBodyBackground(languageGroup, instance);
        ThemeUtils.styleCheckBox(englishButton, instance);
        ThemeUtils.styleCheckBox(portugueseButton, instance);
        ThemeUtils.styleCheckBox(spanishButton, instance);
        ThemeUtils.styleCheckBox(germanButton, instance);
        ThemeUtils.styleCheckBox(termsCheckBox, instance);
        ThemeUtils.tintProgressBar(progressBar, instance);
        ThemeUtils.stylePrimaryButton(sendButton, instance);
    }

    public void setSocialUserData(SocialUserData socialUserData) {
        this.socialUserData = socialUserData;
    }

    public void setFormListener(SocialLoginListener listener) {
        this.listener = listener;
    }

    /**
     * Always hides the progress bar and scrolls to the top; a cancelled call ends there without
     * showing an error.
     */
    @Override
    public void onFailure(retrofit2.Call httpCall, Throwable t) {
        scrollView.scrollTo(0, 0);
        progressBar.setVisibility(View.GONE);
        if (httpCall.isCanceled()) return;

        showMessage(getString(R.string.error_try_again_later));
    }

    /**
     * Branches on the body's type. A GenericUser fills and reveals the form. A successful
     * FormUserResponse goes to the listener and returns early, skipping the progress reset at the
     * end; a failed one shows field errors. A DefaultStatusResponse either calls onCancel or shows
     * its message. Non-2xx replies are parsed into field errors.
     */
    @Override
    public void onResponse(retrofit2.Call httpCall, retrofit2.Response httpResponse) {
        if (httpResponse.isSuccessful()) {
            if (httpResponse.body() instanceof GenericUser) {
                genericUser = (GenericUser) httpResponse.body();
                Log.d("LOGIN:", "genericUser: " + genericUser);
                fillUserInfo(genericUser.userInfo);
                buildCustomFields(genericUser);
                formLayout.setVisibility(View.VISIBLE);
            }
            if (httpResponse.body() instanceof FormUserResponse) {
                FormUserResponse formUserResponse = (FormUserResponse) httpResponse.body();
                if (formUserResponse.isSuccessful()) {
                    if (listener != null) {
                        if (socialUserData != null) {
                            listener.onLoginSuccess(socialUserData);
                        } else if (formUserResponse.screen && !formUserResponse.message.isEmpty()) {
                            listener.onLoginError(formUserResponse.message);
                        } else {
                            listener.onLoginStarted();
                        }
                    }
                    return;
                } else {
                    showErrors(formUserResponse);
                }
            }
            if (httpResponse.body() instanceof DefaultStatusResponse) {
                DefaultStatusResponse statusResponse = (DefaultStatusResponse) httpResponse.body();
                if (statusResponse.isSuccessful()) {
                    if (listener != null) listener.onCancel();
                } else {
                    showMessage(statusResponse.message);
                }
            }
        } else {
            // HttpRequester.parseNewUserError turns the error body into a FormUserResponse for
            // showErrors.
            showErrors(HttpRequester.parseNewUserError(httpResponse));
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Passes every activity result to each child fragment, such as the upload fragment, without
     * calling the superclass method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> list = getChildFragmentManager().getFragments();
        for (Fragment fragment : list) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A plain holder for a check_box field's boxes in the order they were added, so list index
     * plus one is the stored value of each option.
     */
    private class CheckBoxGroup {
        private List<CheckBox> checkBoxes;

        CheckBoxGroup() {
            this.checkBoxes = new LinkedList<>();
        }

        void add(CheckBox checkBox) {
            checkBoxes.add(checkBox);
        }

        List<CheckBox> getCheckBoxes() {
            return checkBoxes;
        }

        /**
         * An out-of-range or negative position, such as one from a saved index that no longer
         * exists, is printed and ignored rather than thrown.
         */
        void check(int position) {
            try {
                checkBoxes.get(position).setChecked(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
