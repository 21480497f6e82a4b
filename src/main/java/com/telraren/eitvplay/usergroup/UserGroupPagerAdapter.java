/*
 * Builds one ViewPager page per subscription plan of a user group, showing the plan's duration
 * label, a price and a "valid for" line. The constructor collects the non-null plans in a fixed
 * order, and that list decides the page count and which plan each position shows. instantiateItem
 * inflates a page, colors its three text views from the instance theme or app resources, and fills
 * them by plan type. The plan shown at each position is also recorded so getItemAt can return it
 * later.
 */
package com.telraren.eitvplay.usergroup;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class UserGroupPagerAdapter extends PagerAdapter {

    private Context context;

    private LayoutInflater inflater;


    private UserGroupInfo userGroup;

    private Instance instance;

    /**
     * Holds the non-null plans in the order the constructor adds them; pager position n shows
     * element n of this list.
     */
    private List<UserGroupInfo.PlanItem> planItems;

    /**
     * Plans keyed by pager position, filled only as pages are instantiated, so a position not yet
     * built has no entry.
     */
    private SparseArray<Object> itemsByPosition;

    public UserGroupPagerAdapter(Context context, UserGroupInfo userGroup, Instance instance) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.userGroup = userGroup;
        this.instance = instance;
        planItems = new LinkedList<>();
        itemsByPosition = new SparseArray<>();
        // With only quarterly and annual plans present, the list becomes [quarterly, annual], so
        // position 0 is quarterly and position 1 annual.
        UserGroupInfo.Plans plans = this.userGroup.plans;
        addPlan(plans.monthly);
        addPlan(plans.quarterly);
        addPlan(plans.triannually);
        addPlan(plans.semiannual);
        addPlan(plans.annual);
        addPlan(plans.biennial);
        addPlan(plans.perpetual);

    }

    /**
     * Skips absent plans so the list, and therefore getCount, holds only the plans that are
     * offered.
     */
    private void addPlan(UserGroupInfo.PlanItem planItem) {
        if (planItem != null) {
            planItems.add(planItem);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The page is inflated without attaching to the container; it is added at the end only
        // when an instance is present.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.square_usergroup_item, container, false);
        TextView resultText = layout.findViewById(R.id.item_duration);
        TextView valueText = layout.findViewById(R.id.item_value);
        TextView validForText = layout.findViewById(R.id.item_valid_for);

        // Without an instance there is no currency symbol or theme colors, so the page is hidden
        // and returned before being added to the container or recorded by position.
        if (instance == null) {
            layout.setVisibility(View.GONE);
            return layout;
        }
        String subscription_currency_symbol = instance.instanceInfo.subscription_currency_symbol;

        // Recommended groups use the primary font color from the instance theme, others the body
        // font color; when theming is off, fixed colors from resources are used instead.
        // Color.parseColor expects strings such as "#RRGGBB".
        if (userGroup.recommended) {
            int textColor;
            if (ThemeUtils.isThemeEnabled()) {
                textColor = Color.parseColor(instance.instanceInfo.color_primary_font);
            } else {
                textColor = context.getResources().getColor(R.color.square_recommended_usergroup_plan_txt_color);
            }

            resultText.setTextColor(textColor);
            valueText.setTextColor(textColor);
            validForText.setTextColor(textColor);
        } else {
            int textColor;
            if (ThemeUtils.isThemeEnabled()) {
                textColor = Color.parseColor(instance.instanceInfo.color_body_font);
            } else {
                textColor = context.getResources().getColor(R.color.square_usergroup_plan_txt_color);
            }

            resultText.setTextColor(textColor);
            valueText.setTextColor(textColor);
            validForText.setTextColor(textColor);
        }

        // Recurrent groups label each plan by its period and "for <period>"; non-recurrent ones
        // show a subscription-duration label and a total-amount line.
        boolean recurrent = userGroup.recurrent;
        UserGroupInfo.PlanItem planItem = planItems.get(position);
        // Records the plan for getItemAt; SparseArray.append replaces an existing entry if the
        // same position is instantiated again.
        itemsByPosition.append(position,planItem);
        List<UserGroupInfo.Installment> installments = planItem.installments;

        if (planItem instanceof UserGroupInfo.PlanItemMonthly) {
            String value;
            // Prices are stored as hundredths: a first installment of 1990 becomes 19.9, formatted
            // as "19.90", shown as "19,90" and prefixed with the currency symbol. Without
            // installments the plan's full price is used.
            if (installments != null && installments.size() >= 1) {

                value = String.format(Locale.getDefault(), "%.2f", (double)installments.get(0).price / 100);
            } else {
                value = String.format(Locale.getDefault(), "%.2f", (double)planItem.full_price / 100);
            }

            // Only a dot is replaced; in locales whose decimal separator is already a comma the
            // string is unchanged, so the result uses a comma either way.
            value = value.replace(".", ",");

            valueText.setText(String.format("%s%s", subscription_currency_symbol, value));
            if (recurrent) {
                resultText.setText(context.getResources().getString(R.string.monthly));
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.month)).toLowerCase());
            } else {
                resultText.setText(context.getResources().getString(R.string.subscription_duration_monthly));
                validForText.setText(context.getString(R.string.total_amount));
            }
        }
        // Labels are set first because the installment branch below may overwrite the valid-for
        // line.
        if (planItem instanceof UserGroupInfo.PlanItemQuarterly) {
            if (recurrent) {
                resultText.setText(context.getResources().getString(R.string.quarterly));
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.quarter)).toLowerCase());
            } else {
                resultText.setText(context.getResources().getString(R.string.subscription_duration_quarterly));
                validForText.setText(context.getString(R.string.total_amount));
            }
            String value;

            // With at least three installments the third (index 2) is shown as a per-month price
            // and the valid-for line becomes "for month"; otherwise the full plan price keeps the
            // label set above.
            if (installments != null && installments.size() >= 3) {
                value = String.format(Locale.getDefault(), "%.2f", (double)installments.get(2).price / 100);
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.month)).toLowerCase());
            } else {
                value = String.format(Locale.getDefault(), "%.2f", (double)planItem.full_price / 100);
            }

            value = value.replace(".", ",");

            valueText.setText(String.format("%s%s", subscription_currency_symbol, value));
        }
        if (planItem instanceof UserGroupInfo.PlanItemTriannually) {
            if (recurrent) {
                resultText.setText(context.getResources().getString(R.string.triannually));
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.triannual)).toLowerCase());
            } else {
                resultText.setText(context.getResources().getString(R.string.subscription_duration_triannually));
                validForText.setText(context.getString(R.string.total_amount));
            }
            String value;
            // Same rule with four or more installments: index 3 is shown per month.
            if (installments != null && installments.size() >= 4) {
                value = String.format(Locale.getDefault(), "%.2f", ((double)installments.get(3).price / 100));
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.month)).toLowerCase());
            } else {
                value = String.format(Locale.getDefault(), "%.2f", (double)planItem.full_price / 100);
            }

            value = value.replace(".", ",");

            valueText.setText(String.format("%s%s", subscription_currency_symbol, value));
        }
        if (planItem instanceof UserGroupInfo.PlanItemSemiannual) {
            if (recurrent) {
                resultText.setText(context.getResources().getString(R.string.semiannual));
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.semester)).toLowerCase());
            } else {
                resultText.setText(context.getResources().getString(R.string.subscription_duration_semiannual));
                validForText.setText(context.getString(R.string.total_amount));
            }
            String value;
            // Six or more installments show the sixth (index 5) per month.
            if (installments != null && installments.size() >= 6) {
                value = String.format(Locale.getDefault(), "%.2f", (double)installments.get(5).price / 100);
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.month)).toLowerCase());
            } else {
                value = String.format(Locale.getDefault(), "%.2f", (double)planItem.full_price / 100);
            }

            value = value.replace(".", ",");

            valueText.setText(String.format("%s%s", subscription_currency_symbol, value));
        }
        if (planItem instanceof UserGroupInfo.PlanItemAnnual) {

            if (recurrent) {
                resultText.setText(context.getResources().getString(R.string.annual));
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.year)).toLowerCase());
            } else {
                resultText.setText(context.getResources().getString(R.string.subscription_duration_annual));
                validForText.setText(context.getString(R.string.total_amount));
            }
            String value;
            // Twelve or more installments show the twelfth (index 11) per month; 12 installments
            // of 990 display "9,90" with "for month".
            if (installments != null && installments.size() >= 12) {
                value = String.format(Locale.getDefault(), "%.2f", (double)installments.get(11).price / 100);
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.month)).toLowerCase());
            } else {
                value = String.format(Locale.getDefault(), "%.2f", (double)planItem.full_price / 100);
            }

            value = value.replace(".", ",");

            valueText.setText(String.format("%s%s", subscription_currency_symbol, value));
        }
        if (planItem instanceof UserGroupInfo.PlanItemBiennial) {
            if (recurrent) {
                resultText.setText(context.getResources().getString(R.string.biennial));
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.bienal)).toLowerCase());
            } else {
                resultText.setText(context.getResources().getString(R.string.subscription_duration_biennial));
                validForText.setText(context.getString(R.string.total_amount));
            }
            String value;
            // Twenty-four or more installments show index 23 per month.
            if (installments != null && installments.size() >= 24) {
                value = String.format(Locale.getDefault(), "%.2f", (double)installments.get(23).price / 100);
                validForText.setText((context.getResources().getString(R.string._for_) + " " + context.getResources().getString(R.string.month)).toLowerCase());
            } else {
                value = String.format(Locale.getDefault(), "%.2f", (double)planItem.full_price / 100);
            }

            value = value.replace(".", ",");

            valueText.setText(String.format("%s%s", subscription_currency_symbol, value));
        }
        if (planItem instanceof UserGroupInfo.PlanItemPerpetual) {
            // Perpetual plans ignore installments and show the full price as a total amount,
            // whatever the recurrent flag.
            String value = String.format(Locale.getDefault(), "%.2f", (double)planItem.full_price / 100);

            value = value.replace(".", ",");
            valueText.setText(String.format("%s%s", subscription_currency_symbol, value));
            resultText.setText(String.format("%s %s", context.getResources().getString(R.string.subscription_duration_perpetual),context.getResources().getString(R.string._for_)));
            validForText.setText(context.getString(R.string.total_amount));
        }
        // Adding the view here is what makes the returned page visible in the pager.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the layout returned by instantiateItem; the plan recorded for this
        // position stays in itemsByPosition.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return planItems.size();
    }

    /**
     * Returns the plan recorded when the page at this position was built, or null if it has not
     * been instantiated, including pages hidden for a missing instance.
     */
    public Object getItemAt(int position) {
        return itemsByPosition.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem uses the page view itself as the key
        // object.
        return view == object;
    }

}
