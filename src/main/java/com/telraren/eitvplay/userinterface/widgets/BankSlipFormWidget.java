/*
 * Hosts a payer form for bank-slip payments and the view for downloading the slip, switching
 * between the two with showPayerForm and showBankSlipView. A LinkedHashMap of Brazilian state
 * codes to names feeds the state spinner, and stateCodes keeps the codes in the same order, so a
 * spinner position maps straight to a code. The payment method string passed to validateForm,
 * buildPayer and showPayerForm decides the variant: "pagseguro" uses the CPF-only field plus a
 * phone, and other methods use the combined CPF/CNPJ field plus country. buildPayer runs
 * validateForm first and returns null when any field fails.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.Address;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.Payer;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class BankSlipFormWidget extends LinearLayout {

    //region Components
    private AppCompatTextView bankSlipText;
    private  AppCompatTextView downloadBankSlipButton;
    private LinearLayout payerFormLayout;
    private CustomInputField payerName;
    /**
     * Used for methods other than "pagseguro"; it accepts either a CPF or a CNPJ.
     */
    private CustomInputField payerCpfCnpj;
    /**
     * Used only for "pagseguro", in place of payerCpfCnpj.
     */
    private CustomInputField payerCpf;
    private CustomInputField payerPhone;
    private AppCompatTextView payerAddressLabel;
    private CustomInputField payerStreet;
    private CustomInputField payerStreetNumber;
    private CustomInputField payerStreetComplement;
    private CustomInputField payerDistrict;
    private CustomInputField payerCep;
    private CustomInputField payerCity;
    private AppCompatTextView stateLabel;
    private AppCompatSpinner stateSpinner;
    /**
     * Carries only the state error; the constructor limits it to zero characters, so nothing can
     * be typed into it.
     */
    private CustomInputField payerStateError;
    private CustomInputField payerCountry;
    //endregion

    private BankSlipListener listener;
    /**
     * Maps two-letter state code to display name; its insertion order fixes the order of spinner
     * entries.
     */
    private LinkedHashMap<String, String> stateNameMap;
    /**
     * State codes in the same order as the spinner's names, so stateCodes.get(i) is the code for
     * spinner position i; rebuilt by every buildStateNames call.
     */
    private LinkedList<String> stateCodes;

    /**
     * Inflates the form, attaches input masks and a default state adapter, and starts with both
     * the slip text and the payer form hidden.
     */
    public BankSlipFormWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Must run before buildStateNames, which reads stateNameMap.
        initStateMap();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.bank_slip_form_layout, this);

        bankSlipText = findViewById(R.id.bankslip_text);
        downloadBankSlipButton = findViewById(R.id.download_bankslip);
        payerFormLayout = findViewById(R.id.payer_form_layout);
        payerName = findViewById(R.id.payer_name);
        payerCpfCnpj = findViewById(R.id.payer_cpf_cnpj);
        payerCpf = findViewById(R.id.payer_cpf);
        payerPhone = findViewById(R.id.payer_telephone);
        payerAddressLabel = findViewById(R.id.payer_address_label);
        payerStreet = findViewById(R.id.payer_street);
        payerStreetNumber = findViewById(R.id.payer_street_number);
        payerStreetComplement = findViewById(R.id.payer_street_complement);
        payerDistrict = findViewById(R.id.payer_district);
        payerCep = findViewById(R.id.payer_cep);
        payerCity = findViewById(R.id.payer_city);
        stateLabel = findViewById(R.id.state_label);
        stateSpinner = findViewById(R.id.payer_state_spinner);
        payerStateError = findViewById(R.id.payer_state_error);
        payerCountry = findViewById(R.id.payer_country);

        // CPF/CNPJ and phone each get two mask patterns with a length value between them, while
        // CPF and CEP each get one pattern with 0 and null.
        payerCpfCnpj.addTextWatcher(new MaskTextWatcher("###.###.###-##", 11, "##.###.###/####-##", payerCpfCnpj));
        payerCpf.addTextWatcher(new MaskTextWatcher("###.###.###-##", 0, null, payerCpf));
        payerPhone.addTextWatcher(new MaskTextWatcher("## ####-####", 10, "## #####-####", payerPhone));
        payerCep.addTextWatcher(new MaskTextWatcher("#####-###", 0, null, payerCep));
        // A zero-length filter blocks every typed character, leaving the field usable only for
        // showing errors.
        payerStateError.setFilters(
                new InputFilter[]{new InputFilter.LengthFilter(0)});

        LinkedList<String> stateNames = buildStateNames();
        // Plain adapter until bindInstance swaps in a themed InstanceSpinnerAdapter built from the
        // same list.
        stateSpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.model_spinner_item, stateNames));

        downloadBankSlipButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The download button only forwards the click; with no listener set it
                            // does nothing.
                            listener.onDownloadRequested();
                        }
                    }
                });

        // The download button stays visible here; showPayerForm or showBankSlipView decides the
        // final layout.
        bankSlipText.setVisibility(GONE);
        payerFormLayout.setVisibility(GONE);
    }

    /**
     * Walks stateNameMap in insertion order, filling the returned names list and the stateCodes
     * field in step so both share indices.
     */
    private LinkedList<String> buildStateNames() {
        LinkedList<String> stateNames = new LinkedList<>();
        stateCodes = new LinkedList<>();

        for (Map.Entry entry : stateNameMap.entrySet()) {
            stateNames.add(entry.getValue().toString());
            stateCodes.add(entry.getKey().toString());
        }
        return stateNames;
    }

    /**
     * Clears earlier errors, reads the fields for the given payment method, marks each invalid
     * field with an error, and returns true only when every check passes.
     */
    public boolean validateForm(String paymentMethod) {
        payerStateError.setError(null);
        payerName.setError(null);
        // Only the fields that belong to this payment method are cleared, matching the ones
        // checked below.
        if (paymentMethod.equals("pagseguro")) {
            payerCpf.setError(null);
            payerPhone.setError(null);
        }
        else payerCpfCnpj.setError(null);
        payerStreet.setError(null);
        payerStreetNumber.setError(null);
        payerStreetComplement.setError(null);
        payerDistrict.setError(null);
        payerCep.setError(null);
        payerCity.setError(null);
        payerCountry.setError(null);

        String paymentCpfCnpj;
        String paymentTelephone = "";
        String name = payerName.getText();
        if (paymentMethod.equals("pagseguro")){
            paymentCpfCnpj = payerCpf.getText();
            paymentTelephone = payerPhone.getText();
        }
        else paymentCpfCnpj = payerCpfCnpj.getText();

        String street = payerStreet.getText();
        String number = payerStreetNumber.getText();
        String neighborhood = payerDistrict.getText();
        String cep = payerCep.getText();
        String city = payerCity.getText();
        String country = payerCountry.getText();

        boolean isError = false;

        String errorMessage = getContext().getString(R.string.invalid_number);
        // Either a valid CPF or a valid CNPJ is accepted, even in the "pagseguro" CPF-only field.
        if (InputValidator.isValidCpf(paymentCpfCnpj) || InputValidator.isValidCnpj(paymentCpfCnpj)) {
            // all is ok
        }
        else {
            if(paymentMethod.equals("pagseguro")) {
                payerCpf.setError(errorMessage);
            }
            else{
                payerCpfCnpj.setError(errorMessage);
            }
            isError = true;
        }

        // CEP failures reuse the same invalid-number message as the CPF/CNPJ check.
        if (InputValidator.isValidCep(cep)) {
            // all is ok
        }
        else {
            isError = true;
            payerCep.setError(errorMessage);
        }

        String requiredMessage = getContext().getString(R.string.mandatory_field);
        if (name.isEmpty()){
            isError = true;
            payerName.setError(requiredMessage);
        }
        // A phone shorter than four characters fails: empty shows the required message, and
        // something like "11" shows invalid-number; buildPayer relies on this minimum when it cuts
        // the phone apart.
        if (paymentMethod.equals("pagseguro") && paymentTelephone.length() < 4){
            isError = true;
            payerPhone.setError(paymentTelephone.isEmpty() ? requiredMessage : errorMessage);
        }
        if (street.isEmpty()){
            isError = true;
            payerStreet.setError(requiredMessage);
        }
        if (number.isEmpty()){
            isError = true;
            payerStreetNumber.setError(requiredMessage);
        }
        if (neighborhood.isEmpty()){
            isError = true;
            payerDistrict.setError(requiredMessage);
        }
        if (city.isEmpty()){
            isError = true;
            payerCity.setError(requiredMessage);
        }

        if (country.isEmpty()){
            isError = true;
            payerCountry.setError(requiredMessage);
        }

        // Street complement and state are never checked, so an empty complement or any spinner
        // position passes.
        return !isError;
    }

    /**
     * Moves the spinner back to position 0, the first map entry ("AC"), and clears the state
     * error.
     */
    public void resetStateSelection() {
        stateSpinner.setSelection(0);
        payerStateError.setError(null);
    }

    /**
     * Applies the instance theme to the container, labels, button and every input field, then
     * replaces the spinner adapter with a themed one.
     */
    public void bindInstance(@NonNull Instance instance) {

        ThemeUtils.setBodyBackground(this, instance);

        ThemeUtils.setBodyTextColor(bankSlipText, instance);
        ThemeUtils.styleButtonBar(downloadBankSlipButton, instance);
        ThemeUtils.setBodyTextColor(payerAddressLabel, instance);
        ThemeUtils.setBodyTextColor(stateLabel, instance);

        ThemeUtils.styleInputField(payerName, instance);
        ThemeUtils.styleInputField(payerCpfCnpj, instance);
        ThemeUtils.styleInputField(payerCpf, instance);
        ThemeUtils.styleInputField(payerPhone, instance);
        ThemeUtils.styleInputField(payerStreet, instance);
        ThemeUtils.styleInputField(payerStreetNumber, instance);
        ThemeUtils.styleInputField(payerStreetComplement, instance);
        ThemeUtils.styleInputField(payerDistrict, instance);
        ThemeUtils.styleInputField(payerCep, instance);
        ThemeUtils.styleInputField(payerCity, instance);
        ThemeUtils.styleInputField(payerCountry, instance);

        // Rebuilding also rebuilds stateCodes, which stays in step because the map is unchanged.
        LinkedList<String> stateNames = buildStateNames();
        InstanceSpinnerAdapter adapter = new InstanceSpinnerAdapter(
                getContext(), R.layout.model_spinner_item, stateNames, instance);
        stateSpinner.setAdapter(adapter);
    }

    /**
     * Returns a Payer filled from the form when validateForm passes for this payment method, or
     * null when it fails; callers must handle null.
     */
    public Payer buildPayer(String paymentMethod) {
        if (validateForm(paymentMethod))
        {
            Payer payer = new Payer();
            payer.name = payerName.getText();
            if (paymentMethod.equals("pagseguro")) {
                payer.cpf_cnpj = payerCpf.getText();
                // The mask puts the two-digit area code first, so characters 0-1 are the area
                // code; validation requires at least four characters, so both substrings stay in
                // range.
                payer.phone_area_code = payerPhone.getText().substring(0, 2);
                // With the mask "## #####-####", "11 98765-4321" gives area code "11", and
                // substring from index 3 skips the area code and the space, giving phone number
                // "98765-4321".
                int teleLength = payerPhone.getText().length();
                payer.phone_number = payerPhone.getText().substring(3, teleLength);
            }
            else{
                payer.cpf_cnpj = payerCpfCnpj.getText();
            }
            payer.address = new Address();
            payer.address.street = payerStreet.getText();
            payer.address.number = payerStreetNumber.getText();
            payer.address.complement = payerStreetComplement.getText();
            payer.address.district = payerDistrict.getText();
            payer.address.zip_code = payerCep.getText();
            payer.address.city = payerCity.getText();

            int position = stateSpinner.getSelectedItemPosition();
            // The selected position indexes stateCodes, so position 4 yields "BA"; this holds
            // because buildStateNames filled both lists in the same order.
            payer.address.state = stateCodes.get(position);
            // Country is sent only for methods other than "pagseguro", matching the country check
            // in validateForm.
            if(!paymentMethod.equals("pagseguro")) payer.address.country = payerCountry.getText();
            return payer;
        }
        return null;
    }

    /**
     * Counts entries in map order until the code matches; for example "BA" is the fifth entry and
     * returns 4.
     */
    public int findStateIndex(String state) {
        int position = 0;
        for (Map.Entry entry : stateNameMap.entrySet()) {
            if (state.equals(entry.getKey().toString())) {
                return position;
            }
            position++;
        }

        // unknown state code falls back to the first entry
        return 0;
    }



    /**
     * Accessors expose the input fields themselves, so callers can read or set text and errors
     * directly.
     */
    public CustomInputField getPayer_cep() {
        return payerCep;
    }

    public CustomInputField getPayer_city() {
        return payerCity;
    }

    public CustomInputField getPayer_country() {
        return payerCountry;
    }

    public CustomInputField getPayer_cpf() {
        return payerCpf;
    }

    public CustomInputField getPayer_cpf_cnpj() {
        return payerCpfCnpj;
    }

    public CustomInputField getPayer_district() {
        return payerDistrict;
    }

    public CustomInputField getPayer_name() {
        return payerName;
    }

    public CustomInputField getPayer_state_error() {
        return payerStateError;
    }

    public CustomInputField getPayer_street() {
        return payerStreet;
    }

    public CustomInputField getPayer_street_complement() {
        return payerStreetComplement;
    }

    public CustomInputField getPayer_street_number() {
        return payerStreetNumber;
    }

    public CustomInputField getPayer_telephone() {
        return payerPhone;
    }

    /**
     * Builds a fresh map of 27 state codes; the order of these put calls is the order of spinner
     * entries and of findStateIndex results, and stateCodes follows a new map only after
     * buildStateNames runs again.
     */
    public void initStateMap() {
        stateNameMap = new LinkedHashMap<>();
        stateNameMap.put("AC", "Acre");
        stateNameMap.put("AL", "Alagoas");
        stateNameMap.put("AP", "Amap\u00e1");
        stateNameMap.put("AM", "Amazonas");
        stateNameMap.put("BA", "Bahia");
        stateNameMap.put("CE", "Cear\u00e1");
        stateNameMap.put("DF", "Distrito Federal");
        stateNameMap.put("ES", "Esp\u00edrito Santo");
        stateNameMap.put("GO", "Goi\u00e1s");
        stateNameMap.put("MA", "Maranh\u00e3o");
        stateNameMap.put("MT", "Mato Grosso");
        stateNameMap.put("MS", "Mato Grosso do Sul");
        stateNameMap.put("MG", "Minas Gerais");
        stateNameMap.put("PA", "Par\u00e1");
        stateNameMap.put("PB", "Para\u00edba");
        stateNameMap.put("PR", "Paran\u00e1");
        stateNameMap.put("PE", "Pernambuco");
        stateNameMap.put("PI", "Piau\u00ed");
        stateNameMap.put("RJ", "Rio de Janeiro");
        stateNameMap.put("RN", "Rio Grande do Norte");
        stateNameMap.put("RS", "Rio Grande do Sul");
        stateNameMap.put("RO", "Rond\u00f4nia");
        stateNameMap.put("RR", "Roraima");
        stateNameMap.put("SC", "Santa Catarina");
        stateNameMap.put("SP", "S\u00e3o Paulo");
        stateNameMap.put("SE", "Sergipe");
        stateNameMap.put("TO", "Tocantins");

    }

    /**
     * Hides the slip text and download button and shows the payer form; only "pagseguro" changes
     * field visibility here, swapping the CPF/CNPJ field for CPF and showing the phone, so other
     * methods keep the layout's own visibility.
     */
    public void showPayerForm(String paymentMethod) {
        bankSlipText.setVisibility(GONE);
        downloadBankSlipButton.setVisibility(GONE);
        payerFormLayout.setVisibility(VISIBLE);
        if (paymentMethod.equals("pagseguro")){
            payerCpf.setVisibility(VISIBLE);
            payerCpfCnpj.setVisibility(GONE);
            payerPhone.setVisibility(VISIBLE);
        }
    }

    /**
     * Reverse of showPayerForm: shows the slip text and download button and hides the form.
     */
    public void showBankSlipView() {
        bankSlipText.setVisibility(VISIBLE);
        downloadBankSlipButton.setVisibility(VISIBLE);
        payerFormLayout.setVisibility(GONE);
    }

    /**
     * Prefills name and the combined CPF/CNPJ field from saved payment info; the CPF-only field
     * and the phone are not filled.
     */
    public void setFieldsInitialValues(User.PaymentInfo paymentInfo) {
        payerName.setText(paymentInfo.name);
        payerCpfCnpj.setText(paymentInfo.cpf_cnpj);

        User.PaymentInfo.UserAdress address = paymentInfo.address;
        // Address fields and the state selection are touched only when an address exists;
        // findStateIndex turns the saved code into a spinner position.
        if (address != null) {
            payerStreet.setText(address.street);
            payerStreetNumber.setText(paymentInfo.address.number);
            payerStreetComplement.setText(paymentInfo.address.complement);
            payerDistrict.setText(paymentInfo.address.district);
            payerCep.setText(paymentInfo.address.zip_code);
            payerCity.setText(paymentInfo.address.city);
            stateSpinner.setSelection(findStateIndex(paymentInfo.address.state));
        }
    }

    public void setWidgetListener(BankSlipListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the download request from the slip view's button.
     */
    public interface BankSlipListener {
        void onDownloadRequested();
    }
}
