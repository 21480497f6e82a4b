/*
 * Gson model of a user group, built on GeneralMediaInfo. plans holds one optional PlanItem per
 * duration. Each is a distinct subclass, so Gson binds the matching JSON key to a typed field
 * while getName still reports the duration. getPlans gathers the plans that are present in a fixed
 * order.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Gson model of a user group (a subscription offer) with its plans. Prices are in cents.
 * SubscribeActivity keeps it in its media slot for a user group bank slip.
 */
public class UserGroupInfo extends GeneralMediaInfo {
    /**
     * interest_rate arrives as a string, not a number.
     */
    public String interest_rate;
    public boolean recurrent;
    public boolean subscribed;
    public boolean recommended;
    public boolean coupon;
    public boolean coupon_required;
    public boolean trial;
    public boolean trial_user;
    public int trial_days;
    /**
     * Binds the key channels, the same key UserGroup uses for its top-level list.
     */
    @SerializedName("channels")
    public List<ChannelInfo> channelsInfo;
    public List<String> payment_methods;
    public Plans plans;

    public static class Installment implements Serializable {
        public int price;
    }

    /**
     * getName() is the plan's duration as the server names it.
     */
    public static abstract class PlanItem implements Serializable {
        public int price;
        public int full_price;
        /**
         * installments is null when the key is absent.
         */
        public List<Installment> installments;

        /**
         * Each subclass returns a constant, so the name never depends on the JSON.
         */
        public abstract String getName();
    }

    public static class PlanItemMonthly extends PlanItem {
        public String getName() { return "monthly"; }
    }

    public static class PlanItemQuarterly extends PlanItem {
        public String getName() { return "quarterly"; }
    }

    public static class PlanItemTriannually extends PlanItem {
        public String getName() { return "triannually"; }
    }

    public static class PlanItemSemiannual extends PlanItem {
        public String getName() { return "semiannual"; }
    }

    public static class PlanItemAnnual extends PlanItem {
        public String getName() { return "annual"; }
    }

    public static class PlanItemBiennial extends PlanItem {
        public String getName() { return "biennial"; }
    }

    public static class PlanItemPerpetual extends PlanItem {
        public String getName() { return "perpetual"; }
    }

    /**
     * Each field is null when the reply has no key for that duration.
     */
    public static class Plans implements Serializable {
        public PlanItemMonthly monthly;
        public PlanItemQuarterly quarterly;
        public PlanItemTriannually triannually;
        public PlanItemSemiannual semiannual;
        public PlanItemAnnual annual;
        public PlanItemBiennial biennial;
        public PlanItemPerpetual perpetual;

        /**
         * The plans offered, from the shortest to the longest.
         */
        public List<PlanItem> getPlans() {
            // A new list on every call, so callers may change it without touching the fields.
            List<PlanItem> plans = new LinkedList<>();
            // The array order fixes the result order, and nulls are skipped. For example, with
            // only monthly and annual set the result is [monthly, annual]; with none set it is an
            // empty list, never null.
            for (PlanItem plan : new PlanItem[]{monthly, quarterly, triannually, semiannual, annual, biennial, perpetual}) {
                if (plan != null) plans.add(plan);
            }
            return plans;
        }
    }
}
