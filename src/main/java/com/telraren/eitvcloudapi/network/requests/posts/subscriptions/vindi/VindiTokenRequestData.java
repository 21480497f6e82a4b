/*
 * Gson body for the payment profile call, with card number, CVV, expiration and holder name sent
 * under snake_case keys.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VindiTokenRequestData {

    @SerializedName("payment_method_code") @Expose
    public String payment_method_code = "credit_card";

    /**
     * Sent as an empty string unless the caller sets a company code, while the method code
     * defaults to credit_card.
     */
    @SerializedName("payment_company_code") @Expose
    public String payment_company_code = "";

    @SerializedName("card_number") @Expose
    public String card_number;

    @SerializedName("card_cvv") @Expose
    public String card_cvv;

    @SerializedName("card_expiration") @Expose
    public String card_expiration;

    @SerializedName("holder_name") @Expose
    public String holder_name;

}
