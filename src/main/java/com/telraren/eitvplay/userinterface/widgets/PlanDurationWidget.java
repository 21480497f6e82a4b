/*
 * Shows one purchasable option, either a plan item or a TVOD price, as a radio button with an
 * optional installment spinner and interest-rate text, or shows an existing subscription as
 * read-only text. setPlan and setTvodPrice store their data and call updateView, which switches to
 * the selection layout and builds the button label. setSubscription instead switches to the info
 * layout. The spinner and interest text start hidden and only setChecked reveals them. Callers
 * read the choice back through isChecked, getPlanObject and getSelectedInstallments.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.TVODPrice;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.responses.Coupon;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PlanDurationWidget extends LinearLayout {

    private AppCompatTextView priceText;
    private AppCompatTextView periodText;
    private LinearLayout infoLayout;
    private LinearLayout selectionLayout;
    private LinearLayout mainLayout;
    private TVODPrice tvodPrice;
    private UserGroupInfo userGroupInfo;
    /**
     * updateView and getPlanObject check this before tvodPrice, and setChecked looks only at this,
     * so when both are set the plan wins.
     */
    private UserGroupInfo.PlanItem planItem;
    /**
     * Concatenated in front of the price in every built text, never formatted.
     */
    private String currency;
    private AppCompatRadioButton radioButton;
    private AppCompatSpinner installmentsSpinner;
    private AppCompatTextView interestRateText;

    private Instance instance;


    public PlanDurationWidget(Context context, Instance instance) {
        super(context);
        this.instance = instance;
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.plan_duration_widget, this);

        mainLayout = findViewById(R.id.duration_info_main_layout);
        infoLayout = findViewById(R.id.duration_info_layout);
        priceText = findViewById(R.id.duration_info_price);
        periodText = findViewById(R.id.duration_info_period);
        selectionLayout = findViewById(R.id.duration_selection_layout);
        radioButton = findViewById(R.id.duration_radio);
        installmentsSpinner = findViewById(R.id.installments_spinner);
        interestRateText = findViewById(R.id.interest_rate_text);
        // Storing the widget as the button's tag lets a listener that only receives the
        // CompoundButton reach this widget through getTag().
        radioButton.setTag(this);
    }

    /**
     * Switches to the selection layout and labels the radio button from planItem, or failing that
     * from tvodPrice; with neither set, only the layouts change. It reads userGroupInfo.recurrent,
     * so a plan needs a non-null userGroupInfo.
     */
    private void updateView() {
        infoLayout.setVisibility(View.GONE);
        selectionLayout.setVisibility(View.VISIBLE);

        if (planItem != null) {
            radioButton.setText(buildPlanText(userGroupInfo.recurrent, planItem));
            //set the installments spinner values
            if(planItem.installments != null && planItem.installments.size() > 0){

                List<String> installmentsPrices = new LinkedList<>();
                // Entry i offers i+1 installments at that entry's price in cents: prices 5000 and
                // 2600 with currency "$" give "1x $ 50.00" and "2x $ 26.00", using the default
                // locale's decimal separator. getSelectedInstallments relies on this order to map
                // a position back to a count.
                for(int i = 0; i < planItem.installments.size(); i++){
                    double value = (double) planItem.installments.get(i).price;
                    int qtd = i + 1;
                    installmentsPrices.add(String.format(Locale.getDefault(),"%dx %s %.2f", qtd, currency, value/100));
                }
                // The themed adapter is used only when an instance is present and theming is on,
                // the same test under which InstanceSpinnerAdapter colours its rows.
                ArrayAdapter<String> spinnerAdapter = instance != null && ThemeUtils.isThemeEnabled() ? new InstanceSpinnerAdapter(getContext(), R.layout.model_spinner_item, installmentsPrices, instance) : new ArrayAdapter<>(getContext(), R.layout.model_spinner_item, installmentsPrices);
                installmentsSpinner.setAdapter(spinnerAdapter);
                // Hidden here until setChecked marks this option checked.
                installmentsSpinner.setVisibility(GONE);
            }
            // The text is filled only when a rate is present, and %% prints a literal percent, so
            // rate "1.99" ends in "1.99%". Either way the text stays hidden here and setChecked
            // decides whether to show it.
            if(userGroupInfo.interest_rate != null && !userGroupInfo.interest_rate.isEmpty())
                interestRateText.setText(String.format("%s %s%%", getContext().getString(R.string.interest_rate_per_month), userGroupInfo.interest_rate));
            interestRateText.setVisibility(GONE);
        } else if (tvodPrice != null) {
            radioButton.setText(buildTvodText(currency, tvodPrice));
            // TVOD options never use installments or interest, so both stay hidden.
            installmentsSpinner.setVisibility(GONE);
            interestRateText.setVisibility(GONE);
        }
    }

    /**
     * Maps a duration key to a short label for recurrent plans and a longer one otherwise.
     * "perpetual" has one label regardless, and an unknown key gives an empty string. A null
     * duration throws NullPointerException from the string switch.
     */
    private String getDurationLabel(String duration, boolean recurrent) {
        switch (duration) {
            case "monthly":
                if (recurrent)
                    return getContext().getString(R.string.monthly);
                else return getContext().getString(R.string.subscription_duration_monthly);
            case "quarterly":
                if (recurrent)
                    return getContext().getString(R.string.quarterly);
                else return getContext().getString(R.string.subscription_duration_quarterly);
            case "semiannual":
                if (recurrent)
                    return getContext().getString(R.string.semiannual);
                else return getContext().getString(R.string.subscription_duration_semiannual);
            case "annual":
                if (recurrent)
                    return getContext().getString(R.string.annual);
                else return getContext().getString(R.string.subscription_duration_annual);
            case "perpetual":
                return getContext().getString(R.string.subscription_duration_perpetual);
            case "biennial":
                if (recurrent)
                    return getContext().getString(R.string.biennial);
                else return getContext().getString(R.string.subscription_duration_biennial);
            default:
                return "";
        }
    }

    /**
     * Reorders two year-month-day strings into "day/month/year - day/month/year" by splitting on
     * hyphens. Each input needs at least three parts or indexing throws
     * ArrayIndexOutOfBoundsException. The parts are moved, not parsed, so nothing is validated or
     * padded.
     */
    private String formatPeriod(String startDate, String endDate) {

        String startYear = startDate.split("-")[0];
        String startMonth = startDate.split("-")[1];
        String startDay = startDate.split("-")[2];

        String startPeriod = startDay + "/" + startMonth + "/" + startYear + " - ";

        String endYear = endDate.split("-")[0];
        String endMonth = endDate.split("-")[1];
        String endDay = endDate.split("-")[2];

        String endPeriod = endDay + "/" + endMonth + "/" + endYear;

        return startPeriod + endPeriod;
    }

    private String buildSubscriptionText(String currency, SubscriptionInfo subscriptionInfo) {

        String durationText = "";

        // Coupon subscriptions show only the perpetual label, with no price or recurrence text.
        if(subscriptionInfo.payment_method.equals("coupon")){
            durationText = getContext().getString(R.string.subscription_duration_perpetual);
            return durationText;
        }
        boolean recurrent = subscriptionInfo.recurrent;


        // A free subscription shows no price: only the recurrent note, or nothing at all.
        if (subscriptionInfo.price == 0) {
            if (subscriptionInfo.recurrent)
                durationText = getContext().getString(R.string.subscription_recurrent_info);
            else durationText = "";
        } else {
            String durationLabel = getDurationLabel(subscriptionInfo.duration, recurrent);
            // The price is in cents, so 1990 with currency "$" gives the duration label followed
            // by " - $ 19.90", with the default locale's decimal separator.
            durationText = String.format(Locale.getDefault(), "%s - %s %.2f", durationLabel, currency, ((double) subscriptionInfo.price) / 100);
            if (subscriptionInfo.recurrent)

                durationText = durationText + " " + getContext().getString(R.string.subscription_recurrent_info);
        }
        return durationText;
    }

    /**
     * The label comes from the runtime PlanItem subclass of planObj, while the price comes from
     * the planItem field. A subclass matching none of the checks leaves the label empty. Recurrent
     * labels are joined to the currency with one space and others with two, and currency and price
     * have no space between them.
     */
    private String buildPlanText(boolean recurrent, Object planObj) {

        String durationText = "";

        String price = String.format(Locale.getDefault(), "%.2f", ((double) planItem.price) / 100);

        // Forcing a comma means 1990 cents shows as "19,90" whichever separator the default locale
        // printed.
        price = price.replace(".", ",");

        if (planObj instanceof UserGroupInfo.PlanItemMonthly) {
            if (recurrent)
                durationText = getContext().getString(R.string.monthly);
            else durationText = getContext().getString(R.string.subscription_duration_monthly);
        }
        if (planObj instanceof UserGroupInfo.PlanItemQuarterly) {
            if (recurrent)
                durationText = getContext().getString(R.string.quarterly);
            else durationText = getContext().getString(R.string.subscription_duration_quarterly);
        }
        if (planObj instanceof UserGroupInfo.PlanItemSemiannual) {
            if (recurrent)
                durationText = getContext().getString(R.string.semiannual);
            else durationText = getContext().getString(R.string.subscription_duration_semiannual);
        }
        if (planObj instanceof UserGroupInfo.PlanItemAnnual) {
            if (recurrent)
                durationText = getContext().getString(R.string.annual);
            else durationText = getContext().getString(R.string.subscription_duration_annual);
        }
        if (planObj instanceof UserGroupInfo.PlanItemBiennial) {
            if (recurrent)
                durationText = getContext().getString(R.string.biennial);
            else durationText = getContext().getString(R.string.subscription_duration_biennial);
        }
        // Perpetual plans put the _for_ string between the label and the price.
        if (planObj instanceof UserGroupInfo.PlanItemPerpetual) {
            durationText = getContext().getString(R.string.subscription_duration_perpetual) + " " + getContext().getString(R.string._for_);
        }

        if(recurrent)
            return durationText + " " + currency + price;
        else return durationText + "  " + currency + price;
    }

    /**
     * Builds rental or purchase text for a TVOD price in cents. Any tvod_type other than "rental"
     * counts as purchase and gets no period, and a null tvod_type throws NullPointerException.
     */
    private String buildTvodText(String currency, TVODPrice tvodPrice) {

        String durationText = "";
        String periodText = "";
        String priceText = String.format(Locale.getDefault(), "%.2f", ((double) tvodPrice.price) / 100);

        priceText = priceText.replace(".", ",");
        int duration = tvodPrice.duration;

        if (tvodPrice.tvod_type.equals("rental")) {
            durationText = getContext().getString(R.string.rental);
            // Durations up to 2 are shown in hours, so 2 becomes 48 hours while 3 stays 3 days.
            if(duration > 2)
                periodText = " " + getContext().getString(R.string._for_)  + " " +  duration + " " + getContext().getString(R.string.days);
            else periodText = " " + getContext().getString(R.string._for_)  + " " +  (duration * 24) + " " + getContext().getString(R.string.hours);
        } else durationText = getContext().getString(R.string.purchase);

        return durationText + " " + currency + priceText + periodText;
    }

    /**
     * Styles the child views from the instance given here. The constructor's instance is used only
     * to pick the spinner adapter.
     */
    public void applyInstance(Instance instance){

        ThemeUtils.setBodyBackground(mainLayout, instance);
        ThemeUtils.setBodyTextColor(priceText, instance);
        ThemeUtils.setBodyTextColor(periodText, instance);
        ThemeUtils.setBodyTextColor(interestRateText, instance);
        ThemeUtils.styleCheckBox(radioButton, instance);

    }

    /**
     * Returns the plan item if one is set, otherwise the TVOD price, which is null when neither
     * setter has run.
     */
    public Object getPlanObject() {
        if (planItem != null)
            return planItem;
        else return tvodPrice;
    }

    /**
     * Turns the spinner position back into an installment count, matching the i+1 used when the
     * list was built. With nothing selected the position is -1 and this returns 0.
     */
    public int getSelectedInstallments(){
        return installmentsSpinner.getSelectedItemPosition() + 1;
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }

    /**
     * For plans with installments, the spinner and interest text show only when checked and
     * payment_type is not "boleto", so payment_type must be non-null in that case. TVOD options
     * only change the button.
     */
    public void setChecked(boolean checked, String payment_type) {
        radioButton.setChecked(checked);

        if(planItem != null) {
            if (planItem.installments != null && planItem.installments.size() > 0) {

                installmentsSpinner.setVisibility(checked && !payment_type.equals("boleto") ? VISIBLE : GONE);
                if (installmentsSpinner.getCount() > 0) {

                    // Each call reselects the last entry, the largest installment count, so an
                    // earlier spinner choice is reset.
                    installmentsSpinner.setSelection(installmentsSpinner.getCount() - 1);
                }

                if(userGroupInfo.interest_rate != null && !userGroupInfo.interest_rate.isEmpty()) {
                    interestRateText.setVisibility(checked && !payment_type.equals("boleto") ? VISIBLE : GONE);
                }
                else interestRateText.setVisibility(GONE);

            }
            else {
                installmentsSpinner.setVisibility(GONE);
                interestRateText.setVisibility(GONE);
            }
        }
    }

    /**
     * userGroupInfo must be non-null because updateView reads its recurrent flag.
     */
    public void setPlan(UserGroupInfo.PlanItem planItem, String currency, UserGroupInfo userGroupInfo, Coupon coupon) {
        this.planItem = planItem;
        this.currency = currency;
        this.userGroupInfo = userGroupInfo;
        updateView();
    }

    public void setTvodPrice(TVODPrice tvodPrice, String currency, Coupon coupon) {
        // The price shows only if planItem was never set on this widget, since updateView checks
        // the plan first.
        this.tvodPrice = tvodPrice;
        this.currency = currency;
        updateView();
    }

    /**
     * Switches to the read-only info layout, and the duration key picks the text. "rental" adds a
     * day or hour count from the current period, "purchase" adds the perpetual label, and anything
     * else shows the subscription text plus, when isRecurrent, the formatted period. A null
     * duration throws NullPointerException.
     */
    public void setSubscription(String currency, SubscriptionInfo subscriptionInfo, boolean isRecurrent) {
        this.selectionLayout.setVisibility(View.GONE);
        this.infoLayout.setVisibility(View.VISIBLE);

        switch (subscriptionInfo.duration) {
            case "rental":
                Date initialDate = CommonUtils.parseDate(subscriptionInfo.current_period_start, "yyyy-MM-dd");
                Date finalDate = CommonUtils.parseDate(subscriptionInfo.current_period_end, "yyyy-MM-dd");
                String days = "";
                // If either date comes back null, the count stays empty and only the rental label
                // and subscription text show.
                if(initialDate != null && finalDate != null) {
                    long diff = finalDate.getTime() - initialDate.getTime();
                    // This is whole days between the dates. Two or fewer days show as
                    // hours, so 2 shows as 48 hours.
                    long div = diff / (1000 * 60 * 60 * 24);
                    // Integer division truncates, so a gap of 2.5 days counts as 2 and shows as 48
                    // hours.
                    int val  = (int) div;
                    if(val > 2)
                        days = getContext().getString(R.string._for_)  + " " +  val + " " + getContext().getString(R.string.days);
                    else days = getContext().getString(R.string._for_)  + " " +  (val * 24) + " " + getContext().getString(R.string.hours);
                }
                this.priceText.setText(String.format("%s %s %s ", getContext().getString(R.string.rental), days, buildSubscriptionText(currency, subscriptionInfo)));
                this.periodText.setText("");
                break;
            case "purchase":
                // This branch leaves periodText as it was, so any earlier period text stays
                // visible.
                this.priceText.setText(String.format("%s (%s) %s", getContext().getString(R.string.purchase), getContext().getString(R.string.subscription_duration_perpetual) ,buildSubscriptionText(currency, subscriptionInfo)));
                break;
            default:
                this.priceText.setText(buildSubscriptionText(currency, subscriptionInfo));
                if(isRecurrent)
                    this.periodText.setText(formatPeriod(subscriptionInfo.current_period_start, subscriptionInfo.current_period_end));
                else this.periodText.setText("");
                break;
        }

    }

    /**
     * A CompoundButton keeps a single checked-change listener, so this replaces any earlier one.
     */
    public void setCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        radioButton.setOnCheckedChangeListener(listener);
    }
}
