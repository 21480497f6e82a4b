/*
 * Builds a payment form that either shows a stored card as a masked summary with a toggle to a
 * new-card entry form, or shows the entry form alone, then validates the entered card and packs it
 * into the request object that one of four gateways expects. The constructor inflates the layout,
 * attaches input masks and length filters and fills the state, month and year spinners;
 * applyInstanceStyle later themes the views and replaces those adapters. summaryOnly and
 * showChangeCardButton must be set before setCardLastDigits, because that call runs
 * refreshCardView, which reads them once. buildPaymentData runs validateFields first and returns
 * null when it fails, and stateCodes stays index-aligned with the state spinner so a selected
 * position maps to a two-letter code.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.requests.posts.PagseguroFields;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.Address;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.CardHolder;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.Payer;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscriptionUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenRequestData;

import com.telraren.eitvplay.drawer.ThemeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class CreditCardFormWidget extends LinearLayout implements Callback {

    private CustomInputField birthOwnerCardField;
    private CustomInputField buyerCpfField;
    private CustomInputField buyerNameField;
    private CustomInputField buyerTelephoneField;
    /**
     * Last digits of the stored card; null or empty makes refreshCardView show the entry form
     * instead of a summary.
     */
    private String cardLastDigits;
    /**
     * Read only inside showCardSummary, so changing it has no visible effect until that method
     * runs again.
     */
    private boolean showChangeCardButton;
    private CustomInputField cardCvvField;
    private CustomInputField cardNameField;
    private CustomInputField cardNumberField;
    private CardChangeListener widgetListener;
    private CustomInputField cpfOwnerCardField;
    private AppCompatTextView dueDateLabel;
    private CustomInputField dueDateErrorField;
    private LinearLayout newCardLayout;
    private RelativeLayout defaultCardLayout;
    private LinearLayout defaultCardMainLayout;
    private LinearLayout defaultCardDataLayout;
    private AppCompatTextView defaultCardNumberText;
    private AppCompatTextView defaultCardNumber;
    private AppCompatTextView changeCardText;
    private AppCompatButton changeCardButton;

    private CustomInputField telephoneOwnerCardField;
    private CustomInputField payerCepField;
    private AppCompatTextView payerAddressLabel;
    private CustomInputField payerStreetField;
    private CustomInputField payerStreetNumberField;
    private CustomInputField payerStreetComplementField;
    private CustomInputField payerDistrictField;
    private CustomInputField payerCityField;
    private CustomInputField payerCountryField;

    private AppCompatTextView monthSpinnerLabel;
    private AppCompatTextView yearSpinnerLabel;
    private AppCompatSpinner monthSpinner;
    private AppCompatSpinner yearSpinner;
    private CustomInputField payerStateErrorField;
    private AppCompatTextView stateLabel;
    private AppCompatSpinner payerStateSpinner;
    /**
     * Two-letter codes in the same order as the state spinner's names, rebuilt on every
     * buildStateItems call; buildPaymentData indexes it with the spinner position, so position 0
     * gives "AC".
     */
    private LinkedList<String> stateCodes;
    /**
     * When true, the summary hides the masked number and the toggle text, leaving only the
     * stored-card box and possibly the change button.
     */
    private boolean summaryOnly;
    /**
     * True while the entry form is visible; set by refreshCardView, showCardSummary and the toggle
     * listener, and read by callers through isNewCardShown.
     */
    private boolean newCardShown;

    public CreditCardFormWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Views are looked up only after inflating into this layout, so every method below assumes
        // the layout defines all of these ids.
        LayoutInflater.from(context).inflate(R.layout.credit_card_form_layout, this);

        defaultCardNumberText = findViewById(R.id.default_card_number_text);
        defaultCardMainLayout = findViewById(R.id.default_card_main_layout);
        defaultCardLayout = findViewById(R.id.default_card_layout);
        defaultCardDataLayout = findViewById(R.id.default_card_data_layout);
        defaultCardNumber = findViewById(R.id.default_card_number);
        changeCardText = findViewById(R.id.change_card_text);
        newCardLayout = findViewById(R.id.new_card_layout);

        cardNumberField = findViewById(R.id.card_number);
        cardCvvField = findViewById(R.id.card_cvv);
        monthSpinnerLabel = findViewById(R.id.month_spinner_label);
        yearSpinnerLabel = findViewById(R.id.year_spinner_label);
        monthSpinner = findViewById(R.id.month_spinner);
        yearSpinner = findViewById(R.id.year_spinner);
        dueDateLabel = findViewById(R.id.due_date_label);
        dueDateErrorField = findViewById(R.id.due_date_error);
        cardNameField = findViewById(R.id.card_name);
        changeCardButton = findViewById(R.id.change_card_btn);
        buyerNameField = findViewById(R.id.buyer_name);
        buyerCpfField = findViewById(R.id.buyer_cpf);
        buyerTelephoneField = findViewById(R.id.buyer_telephone);
        cpfOwnerCardField = findViewById(R.id.cpf_owner_card);
        telephoneOwnerCardField = findViewById(R.id.telephone_owner_card);
        payerAddressLabel = findViewById(R.id.payer_address_label);
        payerStreetField = findViewById(R.id.payer_street);
        payerStreetNumberField = findViewById(R.id.payer_street_number);
        payerStreetComplementField = findViewById(R.id.payer_street_complement);
        payerDistrictField = findViewById(R.id.payer_district);
        payerCepField = findViewById(R.id.payer_cep);
        payerCityField = findViewById(R.id.payer_city);
        payerStateErrorField = findViewById(R.id.payer_state_error);
        stateLabel = findViewById(R.id.state_label);
        payerStateSpinner = findViewById(R.id.payer_state_spinner);
        payerCountryField = findViewById(R.id.payer_country);
        birthOwnerCardField = findViewById(R.id.birth_owner_card);
        cpfOwnerCardField = findViewById(R.id.cpf_owner_card);
        telephoneOwnerCardField = findViewById(R.id.telephone_owner_card);

        // Masks reformat digits as they are typed: CPF, birth date and CEP use one pattern each,
        // while the two phone fields also pass a second pattern with one more digit.
        buyerCpfField.addTextWatcher(new MaskTextWatcher(
                "###.###.###-##",
                0,
                null,
                buyerCpfField
        ));

        birthOwnerCardField.addTextWatcher(new MaskTextWatcher(
                "##/##/####",
                0,
                null,
                birthOwnerCardField
        ));

        payerCepField.addTextWatcher(new MaskTextWatcher(
                "#####-###",
                0,
                null,
                payerCepField
        ));

        buyerTelephoneField.addTextWatcher(new MaskTextWatcher(
                "## ####-####",
                10,
                "## #####-####",
                buyerTelephoneField
        ));

        cpfOwnerCardField.addTextWatcher(new MaskTextWatcher(
                "###.###.###-##",
                0,
                null,
                cpfOwnerCardField
        ));

        telephoneOwnerCardField.addTextWatcher(new MaskTextWatcher(
                "## ####-####",
                10,
                "## #####-####",
                telephoneOwnerCardField
        ));

        // The number and CVV caps equal the largest lengths validateFields accepts, 16 and 4. The
        // error fields get a zero-length cap so nothing can be typed into them; in this class they
        // are used only through setError.
        cardNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        cardCvvField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        cardNameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        dueDateErrorField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(0)});
        payerStateErrorField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(0)});

        // buildStateItems also refills stateCodes, which buildPaymentData later indexes by spinner
        // position.
        LinkedList<String> stateItems = buildStateItems();
        payerStateSpinner.setAdapter(
                new ArrayAdapter(getContext(), R.layout.model_spinner_item, stateItems)
        );

        List<String> monthItems = buildMonthItems();
        monthSpinner.setAdapter(
                new ArrayAdapter(getContext(), R.layout.model_spinner_item, monthItems)
        );

        List<String> yearItems = buildYearItems();
        yearSpinner.setAdapter(
                new ArrayAdapter(getContext(), R.layout.model_spinner_item, yearItems)
        );
    }

    /**
     * With no stored digits the entry form is shown and the change button hidden regardless of
     * showChangeCardButton; otherwise showCardSummary decides what is visible.
     */
    private void refreshCardView() {
        if (cardLastDigits == null || cardLastDigits.isEmpty()) {
            newCardLayout.setVisibility(VISIBLE);
            changeCardButton.setVisibility(GONE);
            newCardShown = true;
        } else {
            showCardSummary();
        }
    }

    /**
     * Returns the full month name in the default locale for a zero-based month, so 0 gives
     * January. The calendar starts at today's date, so the day is set to 1: on the 31st, month 1
     * with day 31 would roll over into March and produce the wrong name.
     */
    private String getMonthName(int month) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return String.format(Locale.getDefault(), "%tB", calendar);
    }

    /**
     * Labels carry a two-digit month number first. Position p always means month p + 1, which
     * validateFields, buildPaymentData and fillPagseguroFields rely on.
     */
    private List<String> buildMonthItems() {
        List<String> items = new LinkedList<>();
        items.add("01 - " + getMonthName(0));
        items.add("02 - " + getMonthName(1));
        items.add("03 - " + getMonthName(2));
        items.add("04 - " + getMonthName(3));
        items.add("05 - " + getMonthName(4));
        items.add("06 - " + getMonthName(5));
        items.add("07 - " + getMonthName(6));
        items.add("08 - " + getMonthName(7));
        items.add("09 - " + getMonthName(8));
        items.add("10 - " + getMonthName(9));
        items.add("11 - " + getMonthName(10));
        items.add("12 - " + getMonthName(11));

        return items;
    }

    /**
     * Adds each display name and its code in lockstep, so both lists hold 27 entries at matching
     * positions. applyInstanceStyle calls it again, replacing stateCodes with an identical list.
     */
    private LinkedList<String> buildStateItems() {
        LinkedList<String> items = new LinkedList<>();
        stateCodes = new LinkedList<>();
        items.add("Acre");
        stateCodes.add("AC");
        items.add("Alagoas");
        stateCodes.add("AL");
        items.add("Amapá");
        stateCodes.add("AP");
        items.add("Amazonas");
        stateCodes.add("AM");
        items.add("Bahia");
        stateCodes.add("BA");
        items.add("Ceará");
        stateCodes.add("CE");
        items.add("Distrito Federal");
        stateCodes.add("DF");
        items.add("Espírito Santo");
        stateCodes.add("ES");
        items.add("Goiás");
        stateCodes.add("GO");
        items.add("Maranhão");
        stateCodes.add("MA");
        items.add("Mato Grosso");
        stateCodes.add("MT");
        items.add("Mato Grosso do Sul");
        stateCodes.add("MS");
        items.add("Minas Gerais");
        stateCodes.add("MG");
        items.add("Pará");
        stateCodes.add("PA");
        items.add("Paraíba");
        stateCodes.add("PB");
        items.add("Paraná");
        stateCodes.add("PR");
        items.add("Pernambuco");
        stateCodes.add("PE");
        items.add("Piauí");
        stateCodes.add("PI");
        items.add("Rio de Janeiro");
        stateCodes.add("RJ");
        items.add("Rio Grande do Norte");
        stateCodes.add("RN");
        items.add("Rio Grande do Sul");
        stateCodes.add("RS");
        items.add("Rondônia");
        stateCodes.add("RO");
        items.add("Roraima");
        stateCodes.add("RR");
        items.add("Santa Catarina");
        stateCodes.add("SC");
        items.add("São Paulo");
        stateCodes.add("SP");
        items.add("Sergipe");
        stateCodes.add("SE");
        items.add("Tocantins");
        stateCodes.add("TO");

        return items;
    }

    /**
     * Offers the current year and the fifteen after it as strings. Position 0 is always the
     * current year, which the expiry check in validateFields relies on.
     */
    private List<String> buildYearItems() {
        List<String> items = new LinkedList<>();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int currentYear = calendar.get(Calendar.YEAR);
        for (int i = 0; i < 16; i++) {
            items.add(currentYear + i + "");
        }

        return items;
    }

    /**
     * Hides the entry form and shows the stored-card box. In summary-only mode the masked number
     * and the toggle are hidden and newCardShown keeps its previous value. Otherwise the number is
     * shown as "**** " plus the digits, for example "**** 4242", and the entry form starts
     * collapsed.
     */
    private void showCardSummary() {
        newCardLayout.setVisibility(GONE);
        defaultCardLayout.setVisibility(VISIBLE);
        if (summaryOnly) {
            defaultCardNumber.setVisibility(GONE);
            changeCardText.setVisibility(GONE);
        } else {
            defaultCardDataLayout.setVisibility(VISIBLE);
            defaultCardNumber.setText(String.format("**** %s", cardLastDigits));
            changeCardText.setText(getContext().getString(R.string.change_card));
            changeCardText.setVisibility(VISIBLE);
            defaultCardNumber.setVisibility(VISIBLE);
            newCardShown = false;
        }

        // The toggle swaps between the stored card and the entry form, showing the change-card
        // label while the summary is visible and the cancel label while the form is visible.
        // setOnClickListener replaces any earlier listener, so repeated calls to showCardSummary
        // do not stack handlers.
        changeCardText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (newCardShown) {
                    newCardShown = false;
                    defaultCardDataLayout.setVisibility(VISIBLE);
                    changeCardText.setText(getContext().getString(R.string.change_card));
                    newCardLayout.setVisibility(GONE);
                } else {
                    newCardShown = true;
                    defaultCardDataLayout.setVisibility(GONE);
                    changeCardText.setText(getContext().getString(R.string.ssl_cancel));
                    newCardLayout.setVisibility(VISIBLE);
                }

                changeCardText.requestFocusFromTouch();
            }
        });

        // The button does not toggle anything itself; it only notifies the listener, and without a
        // listener a tap does nothing.
        changeCardButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (widgetListener != null) {
                    widgetListener.onChangeCardRequested();
                }
            }
        });

        // Uses the flag as it stands when the summary is shown. setChangeCardButtonHidden changes
        // the button at once but is overridden the next time this runs.
        if (showChangeCardButton) {
            changeCardButton.setVisibility(VISIBLE);
        } else {
            changeCardButton.setVisibility(GONE);
        }
    }

    public CustomInputField getBirth_owner_card() {
        return birthOwnerCardField;
    }

    public CustomInputField getBuyer_cpf() {
        return buyerCpfField;
    }

    public CustomInputField getBuyer_name() {
        return buyerNameField;
    }

    public CustomInputField getBuyer_telephone() {
        return buyerTelephoneField;
    }

    public CustomInputField getCard_name() {
        return cardNameField;
    }

    public CustomInputField getCard_number() {
        return cardNumberField;
    }

    public CustomInputField getCpf_owner_card() {
        return cpfOwnerCardField;
    }

    public CustomInputField getPayer_cep() {
        return payerCepField;
    }

    public CustomInputField getPayer_city() {
        return payerCityField;
    }

    public CustomInputField getPayer_country() {
        return payerCountryField;
    }

    public CustomInputField getPayer_district() {
        return payerDistrictField;
    }

    public CustomInputField getPayer_state_error() {
        return payerStateErrorField;
    }

    public CustomInputField getPayer_street() {
        return payerStreetField;
    }

    public CustomInputField getPayer_street_complement() {
        return payerStreetComplementField;
    }

    public CustomInputField getPayer_street_number() {
        return payerStreetNumberField;
    }

    public CustomInputField getTelephone_owner_card() {
        return telephoneOwnerCardField;
    }

    /**
     * Clears old errors on five fields, then checks every rule without stopping at the first
     * failure, so each invalid field shows its own message. Returns true only if all rules pass.
     * Buyer, address and card-owner fields are not checked here.
     */
    public boolean validateFields() {
        cardNumberField.setError(null);
        cardCvvField.setError(null);
        cardNameField.setError(null);
        dueDateErrorField.setError(null);
        payerStateErrorField.setError(null);

        boolean hasError = false;
        boolean isNumberLengthValid = false;

        // Accepts 14, 15 or 16 characters; the input filter already stops typing at 16.
        if (cardNumberField.getText().length() == 16 || cardNumberField.getText().length() == 15 || cardNumberField.getText().length() == 14) {
            isNumberLengthValid = true;
        }

        if (cardNumberField.getText().equals("") || !isNumberLengthValid) {
            hasError = true;
            cardNumberField.setError(getResources().getString(R.string.card_invalid));
        }

        // The CVV must be exactly 3 or 4 characters.
        if (cardCvvField.getText().equals("") || (cardCvvField.getText().length() != 3 && cardCvvField.getText().length() != 4)) {
            hasError = true;
            cardCvvField.setError(getResources().getString(R.string.card_pin_invalid));
        }

        Calendar calendar = Calendar.getInstance();

        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentYear = calendar.get(Calendar.YEAR);
        int selectedMonth = Integer.parseInt((monthSpinner.getSelectedItemPosition() + 1) + "");
        int selectedYear = Integer.parseInt(yearSpinner.getSelectedItem().toString());

        // The year list starts at the current year, so selectedYear <= currentYear holds only for
        // the current year. This rejects months already past in it: if the current month is 5,
        // selecting 04 fails and 05 passes.
        if (selectedMonth < currentMonth && selectedYear <= currentYear) {
            hasError = true;
            dueDateErrorField.setError(getResources().getString(R.string.invalid_due_date));
        }

        String fullName = cardNameField.getText();
        if (fullName.isEmpty()) {
            hasError = true;
            cardNameField.setError(getResources().getString(R.string.invalid_name));
        } else {
            // The name must split into a first and a last name at a space
            try {
                // If the name has no space, indexOf returns -1 and substring throws. A name made
                // only of spaces splits into an empty array, so [0] throws. In both cases the
                // catch marks the name invalid. "Ana Silva" passes.
                String firstName = fullName.split(" ")[0];
                String lastName = fullName.substring(fullName.indexOf(" "));
            } catch (Exception e) {
                hasError = true;
                cardNameField.setError(getResources().getString(R.string.invalid_name));
            }
        }

        return !hasError;
    }

    /**
     * Empties the three card inputs and resets the spinners to position 0: the first state, month
     * 01 and the current year. Buyer, owner and address fields keep their text, and the due-date
     * error is not cleared here.
     */
    public void clearFields() {
        cardNumberField.setText("");
        cardCvvField.setText("");
        cardNameField.setText("");
        cardNumberField.setError(null);
        cardCvvField.setError(null);
        cardNameField.setError(null);
        payerStateErrorField.setError(null);
        payerStateSpinner.setSelection(0);
        monthSpinner.setSelection(0);
        yearSpinner.setSelection(0);
    }

    /**
     * Themes the labels, every input field and the change button, then replaces the plain spinner
     * adapters from the constructor with InstanceSpinnerAdapter instances built from fresh lists.
     * Rebuilding the state list also refreshes stateCodes in the same order, so positions stay
     * aligned.
     */
    public void applyInstanceStyle(Instance instessInstance) {
        ThemeUtils.setBodyBackground(defaultCardMainLayout, instessInstance);
        ThemeUtils.setBodyTextColor(payerAddressLabel, instessInstance);
        ThemeUtils.setBodyTextColor(defaultCardNumberText, instessInstance);
        ThemeUtils.setBodyTextColor(defaultCardNumber, instessInstance);
        ThemeUtils.setAccentTextColor(changeCardText, instessInstance);

        ThemeUtils.setBodyTextColor(dueDateLabel, instessInstance);
        ThemeUtils.setBodyTextColor(stateLabel, instessInstance);
        ThemeUtils.setBodyTextColor(monthSpinnerLabel, instessInstance);
        ThemeUtils.setBodyTextColor(yearSpinnerLabel, instessInstance);

        ThemeUtils.styleInputField(cardNumberField, instessInstance);
        ThemeUtils.styleInputField(cardCvvField, instessInstance);
        ThemeUtils.styleInputField(cardNameField, instessInstance);
        ThemeUtils.styleInputField(buyerNameField, instessInstance);
        ThemeUtils.styleInputField(buyerCpfField, instessInstance);
        ThemeUtils.styleInputField(buyerTelephoneField, instessInstance);
        ThemeUtils.styleInputField(payerStreetField, instessInstance);
        ThemeUtils.styleInputField(payerStreetNumberField, instessInstance);
        ThemeUtils.styleInputField(payerStreetComplementField, instessInstance);
        ThemeUtils.styleInputField(payerDistrictField, instessInstance);
        ThemeUtils.styleInputField(payerCepField, instessInstance);
        ThemeUtils.styleInputField(payerCityField, instessInstance);
        ThemeUtils.styleInputField(payerCountryField, instessInstance);
        ThemeUtils.styleInputField(birthOwnerCardField, instessInstance);
        ThemeUtils.styleInputField(cpfOwnerCardField, instessInstance);
        ThemeUtils.styleInputField(telephoneOwnerCardField, instessInstance);

        ThemeUtils.stylePrimaryButton(changeCardButton, instessInstance);

        LinkedList<String> stateItems = buildStateItems();
        InstanceSpinnerAdapter stateAdapter = new InstanceSpinnerAdapter(
                getContext(), R.layout.model_spinner_item, stateItems, instessInstance
        );
        payerStateSpinner.setAdapter(stateAdapter);

        List<String> monthItems = buildMonthItems();
        InstanceSpinnerAdapter monthAdapter = new InstanceSpinnerAdapter(
                getContext(), R.layout.model_spinner_item, monthItems, instessInstance
        );
        monthSpinner.setAdapter(monthAdapter);

        List<String> yearItems = buildYearItems();
        InstanceSpinnerAdapter yearAdapter = new InstanceSpinnerAdapter(
                getContext(), R.layout.model_spinner_item, yearItems, instessInstance
        );
        yearSpinner.setAdapter(yearAdapter);
    }

    /**
     * Acts immediately, unlike setShowChangeCardButton, but the next refreshCardView or
     * showCardSummary call sets the visibility again.
     */
    public void setChangeCardButtonHidden(boolean isHidden) {
        changeCardButton.setVisibility(isHidden ? GONE : VISIBLE);
    }

    /**
     * Only stores the flag; it takes effect when setCardLastDigits next leads to showCardSummary.
     */
    public void setSummaryOnly(boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
    }

    @Override
    public void onResponse(Call call, Response response) {
    }

    /**
     * Returns a gateway-specific object, or null when validation fails or the name matches none of
     * "iugu", "vindi", "stripe" or "pagseguro" exactly. Matching is case-sensitive, and a null
     * name throws NullPointerException in the string switch.
     */
    public Object buildPaymentData(String paymentGateway) {
        if (validateFields()) {
            // 0: iugu, 1: vindi, 2: stripe, 3: pagseguro
            int gateway = -1;
            switch (paymentGateway) {
                case "iugu": {
                    gateway = 0;
                    break;
                }
                case "vindi": {
                    gateway = 1;
                    break;
                }
                case "stripe": {
                    gateway = 2;
                    break;
                }
                case "pagseguro": {
                    gateway = 3;
                    break;
                }
                default: {
                    break;
                }
            }

            if (gateway == 0) {
                IuguCardData data = new IuguCardData();
                data.number = cardNumberField.getText();
                data.verification_value = cardCvvField.getText();
                // The month is sent without padding, for example "3" for spinner position 2.
                data.month = (monthSpinner.getSelectedItemPosition() + 1) + "";
                data.year = yearSpinner.getSelectedItem().toString();
                String fullName = cardNameField.getText();
                String firstName = fullName.split(" ")[0];
                // lastName keeps the leading space: "Ana Maria Silva" gives "Ana" and " Maria
                // Silva". validateFields has already ensured there is a space, so this substring
                // succeeds here.
                String lastName = fullName.substring(fullName.indexOf(" "));
                data.first_name = firstName;
                data.last_name = lastName;
                return data;
            } else if (gateway == 1) {
                VindiTokenRequestData data = new VindiTokenRequestData();
                data.card_number = cardNumberField.getText();
                data.card_cvv = cardCvvField.getText();
                // The expiry is the unpadded month, a slash and the selected four-digit year; for
                // month 3 it starts with "3/".
                String expiration = (monthSpinner.getSelectedItemPosition() + 1) + "" + "/" + yearSpinner.getSelectedItem().toString();
                data.card_expiration = expiration;
                data.holder_name = cardNameField.getText();
                return data;
            } else if (gateway == 2) {
                // This gateway takes the month and year as integers, not strings.
                Integer month = (monthSpinner.getSelectedItemPosition() + 1);
                Integer year = Integer.valueOf(yearSpinner.getSelectedItem().toString());
                return new StripeCardData(
                        cardNumberField.getText(),
                        month,
                        year,
                        cardCvvField.getText()
                );
            } else if (gateway == 3) {
                Address address = new Address();
                address.street = payerStreetField.getText();
                address.number = payerStreetNumberField.getText();
                address.complement = payerStreetComplementField.getText();
                address.district = payerDistrictField.getText();
                address.zip_code = payerCepField.getText();
                address.city = payerCityField.getText();
                // The spinner position indexes stateCodes directly, which depends on both lists
                // being built in the same order.
                int selectedItem = payerStateSpinner.getSelectedItemPosition();
                address.state = stateCodes.get(selectedItem);

                Payer payer = new Payer();
                payer.name = buyerNameField.getText();
                payer.cpf_cnpj = buyerCpfField.getText();
                // The first two characters become the area code, and everything from index 3 on
                // becomes the number, skipping the separator after the area code. "11 98765-4321"
                // gives "11" and "98765-4321". Shorter text falls back to empty strings.
                if (buyerTelephoneField.getText().length() >= 2) {
                    payer.phone_area_code = buyerTelephoneField.getText().substring(0, 2);
                } else {
                    payer.phone_area_code = "";
                }
                int end = buyerTelephoneField.getText().length();
                if (end >= 4) {
                    payer.phone_number = buyerTelephoneField.getText().substring(3, end);
                } else {
                    payer.phone_number = "";
                }
                payer.address = address;

                CardHolder cardHolder = new CardHolder();
                cardHolder.name = cardNameField.getText();
                // The birth date is sent as it appears in the masked field, in the ##/##/####
                // layout.
                cardHolder.date_of_birth = birthOwnerCardField.getText();
                cardHolder.cpf_cnpj = cpfOwnerCardField.getText();
                if (telephoneOwnerCardField.getText().length() >= 2) {
                    cardHolder.phone_area_code = telephoneOwnerCardField.getText().substring(0, 2);
                } else {
                    cardHolder.phone_area_code = "";
                }
                end = telephoneOwnerCardField.getText().length();
                if (end >= 4) {
                    cardHolder.phone_number = telephoneOwnerCardField.getText().substring(3, end);
                } else {
                    cardHolder.phone_number = "";
                }

                SubscriptionUserData subscriptionUserData = new SubscriptionUserData();
                subscriptionUserData.payer = payer;
                subscriptionUserData.card_holder = cardHolder;
                // Validation guarantees 14 to 16 characters, so start is at least 10; a
                // 16-character number gives start 12 and its last four digits.
                int start = cardNumberField.getText().length() - 4;
                String last4 = cardNumberField.getText().substring(start);
                subscriptionUserData.card_last_4_digits = last4;
                return subscriptionUserData;
            }
        }

        return null;
    }

    public boolean isNewCardShown() {
        return newCardShown;
    }

    public boolean isSummaryOnly() {
        return summaryOnly;
    }

    /**
     * Copies the raw card data without running validateFields. The card number needs at least six
     * characters, or substring(0, 6) throws StringIndexOutOfBoundsException. The month is
     * unpadded, as in buildPaymentData.
     */
    public void fillPagseguroFields(PagseguroFields pagseguroFields) {
        pagseguroFields.setCard_number(cardNumberField.getText());
        pagseguroFields.setExpirationYear(yearSpinner.getSelectedItem().toString());
        pagseguroFields.setExpirationMonth(String.valueOf(monthSpinner.getSelectedItemPosition() + 1));
        pagseguroFields.setCvv(cardCvvField.getText());
        pagseguroFields.setFirst_6_digits(cardNumberField.getText().substring(0, 6));
    }

    /**
     * Setting the digits immediately rebuilds the card area, so summaryOnly and
     * showChangeCardButton must already hold their final values.
     */
    public void setCardLastDigits(String cardLastDigits) {
        this.cardLastDigits = cardLastDigits;
        refreshCardView();
    }

    public void setShowChangeCardButton(boolean showChangeCardButton) {
        this.showChangeCardButton = showChangeCardButton;
    }

    public void setWidgetListener(CardChangeListener listener) {
        this.widgetListener = listener;
    }

    /**
     * Sets the same message validateFields uses for a bad number; the next validateFields or
     * clearFields call removes it.
     */
    public void showCardNumberError() {
        cardNumberField.setError(getResources().getString(R.string.card_invalid));
    }

    /**
     * Implemented by the host screen; the widget only calls onChangeCardRequested, and only from
     * the change button.
     */
    public interface CardChangeListener {
        void onChangeCardRequested();
    }
}
