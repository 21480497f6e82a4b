/*
 * Lets the user pick a payment method with radio buttons for card, bank slip and coupon, or shows
 * the status of an existing subscription instead. Each button's tag holds its method string.
 * onCheckedChanged stores that string as the selection and passes it, with the instance's
 * subscription type, to the listener. setAvailableMethods shows only the listed methods and checks
 * the first one, while showSubscriptionStatus hides the choice and shows a colored status label.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.List;

public class PaymentMethodWidget extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private LinearLayout mainLayout;
    private AppCompatTextView titleView;
    private LinearLayout subscriptionInfoLayout;
    private AppCompatTextView subscriptionStatusLabel;
    private AppCompatTextView subscriptionStatus;
    private RadioGroup methodGroup;
    private AppCompatRadioButton creditCardButton;
    private AppCompatRadioButton bankSlipButton;
    private AppCompatRadioButton couponButton;

    private PaymentMethodListener methodListener;
    private String selectedMethod;

    private Instance instance;

    public PaymentMethodWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.payment_methods_layout, this);

        mainLayout = findViewById(R.id.payment_method_main_layout);
        titleView = findViewById(R.id.payment_method_title);
        subscriptionInfoLayout = findViewById(R.id.subscription_info_layout);
        subscriptionStatusLabel = findViewById(R.id.subscription_status_label);
        subscriptionStatus = findViewById(R.id.subscription_status);
        methodGroup = findViewById(R.id.payment_method_radio_group);
        creditCardButton = findViewById(R.id.credit_card_radio_bt);
        bankSlipButton = findViewById(R.id.bank_slip_radio_bt);
        couponButton = findViewById(R.id.coupon_radio_bt);

        // These tags are the method strings matched by setAvailableMethods and returned by
        // getCurrentSelectedMethod.
        creditCardButton.setTag("card");
        bankSlipButton.setTag("boleto");
        couponButton.setTag("coupon");

        creditCardButton.setOnCheckedChangeListener(this);
        bankSlipButton.setOnCheckedChangeListener(this);
        couponButton.setOnCheckedChangeListener(this);

        // Hidden until showSubscriptionStatus is called.
        subscriptionInfoLayout.setVisibility(GONE);
    }

    /**
     * Themes the backgrounds, the header text and the radio buttons; the status label keeps its
     * own status color.
     */
    public void applyInstance(Instance instance) {
        ThemeUtils.setBodyBackground(mainLayout, instance);
        ThemeUtils.setBodyBackground(subscriptionInfoLayout, instance);
        ThemeUtils.setBodyBackground(methodGroup, instance);

        ThemeUtils.setBodyTextColor(subscriptionStatusLabel, instance);
        ThemeUtils.setBodyTextColor(titleView, instance);

        ThemeUtils.styleCheckBox(creditCardButton, instance);
        ThemeUtils.styleCheckBox(bankSlipButton, instance);
        ThemeUtils.styleCheckBox(couponButton, instance);
    }

    /**
     * All buttons are hidden first, so only the listed methods show. Only the list's first entry
     * is checked: with ["boleto", "card"] both show and bank slip is selected. Unknown strings are
     * skipped, and if the first entry is unknown, nothing is checked and selectedMethod keeps its
     * earlier value.
     */
    public void setAvailableMethods(List<String> methodsList) {
        creditCardButton.setVisibility(GONE);
        bankSlipButton.setVisibility(GONE);
        couponButton.setVisibility(GONE);

        for (int i = 0; i < methodsList.size(); i++) {
            String payment = methodsList.get(i);

            switch (payment) {
                case "card":
                    creditCardButton.setVisibility(VISIBLE);
                    if (i == 0) {
                        // Checking here fires onCheckedChanged, which reads the instance when a
                        // listener is set, so setInstance must come first in that case.
                        creditCardButton.setChecked(true);
                        selectedMethod = "card";
                    }
                    break;
                case "boleto":
                    bankSlipButton.setVisibility(VISIBLE);
                    if (i == 0) {
                        bankSlipButton.setChecked(true);
                        selectedMethod = "boleto";
                    }
                    break;
                case "coupon":
                    couponButton.setVisibility(VISIBLE);
                    if (i == 0) {
                        couponButton.setChecked(true);
                        selectedMethod = "coupon";
                    }
                    break;
            }
        }
    }

    /**
     * Anything other than a SubscriptionInfo hides the status label, and its empty status matches
     * no case. A status outside the five cases leaves the label's text and color unchanged.
     */
    public void showSubscriptionStatus(Object planObject) {
        methodGroup.setVisibility(GONE);
        subscriptionInfoLayout.setVisibility(VISIBLE);

        String status;

        if (planObject instanceof SubscriptionInfo) {
            status = ((SubscriptionInfo) planObject).status;
        } else {
            status = "";
            subscriptionStatus.setVisibility(GONE);
        }

        switch (status) {
            case "trial":
                subscriptionStatus.setText(getContext().getString(R.string.subscription_status_trial));
                subscriptionStatus.setBackgroundColor(getContext().getResources().getColor(R.color.status_trial_color));
                break;
            case "pending":
                subscriptionStatus.setText(getContext().getString(R.string.subscription_status_pending));
                subscriptionStatus.setBackgroundColor(getContext().getResources().getColor(R.color.status_pending_color));
                break;
            case "paid":
                subscriptionStatus.setText(getContext().getString(R.string.subscription_status_paid));
                subscriptionStatus.setBackgroundColor(getContext().getResources().getColor(R.color.status_paid_color));
                break;
            case "expired":
                subscriptionStatus.setText(getContext().getString(R.string.subscription_status_expired));
                subscriptionStatus.setBackgroundColor(getContext().getResources().getColor(R.color.status_expired_color));
                break;
            case "canceled":
                subscriptionStatus.setText(getContext().getString(R.string.subscription_status_canceled));
                subscriptionStatus.setBackgroundColor(getContext().getResources().getColor(R.color.status_canceled_color));
                break;
        }
    }

    /**
     * Null until setAvailableMethods preselects a method or the user checks one.
     */
    public String getCurrentSelectedMethod() {
        return selectedMethod;
    }

    /**
     * Only the newly checked button acts, and the unchecked side of a change is ignored. Focus
     * then moves to the checked button.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            String tag = (String) buttonView.getTag();
            selectedMethod = tag;

            if (methodListener != null) {
                methodListener.onPaymentMethodSelected(tag, instance.instanceInfo.subscription_type);
            }
            buttonView.requestFocusFromTouch();
        }
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public void setPaymentMethodWidgetListener(PaymentMethodListener listener) {
        methodListener = listener;
    }

    /**
     * Receives the method tag and the instance's subscription type on each new selection.
     */
    public interface PaymentMethodListener {
        void onPaymentMethodSelected(String method, String subscriptionType);
    }
}
