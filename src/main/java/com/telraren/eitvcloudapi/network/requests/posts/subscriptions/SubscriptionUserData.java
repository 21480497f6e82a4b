/*
 * Body for a subscription purchase that combines plan options, the payment method, card results
 * and the nested payer and card_holder blocks. It has no constructor, so fields are assigned one
 * by one.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubscriptionUserData {

    @SerializedName("coupon") @Expose
    public String coupon;

    @SerializedName("reload") @Expose
    public String reload;

    @SerializedName("duration") @Expose
    public String duration;

    @SerializedName("payment_method") @Expose
    public String payment_method;

    /**
     * installments is a primitive int, so an unassigned value is written as 0 rather than being
     * left out.
     */
    @SerializedName("installments") @Expose
    public int installments;

    /**
     * card_token, card_brand and sender_hash have the same names as the results PagseguroFields
     * collects from its page script.
     */
    @SerializedName("card_token") @Expose
    public String card_token;

    @SerializedName("card_brand") @Expose
    public String card_brand;

    @SerializedName("card_last_4_digits") @Expose
    public String card_last_4_digits;

    @SerializedName("sender_hash") @Expose
    public String sender_hash;

    @SerializedName("payer") @Expose
    public Payer payer;

    @SerializedName("card_holder") @Expose
    public CardHolder card_holder;
}
