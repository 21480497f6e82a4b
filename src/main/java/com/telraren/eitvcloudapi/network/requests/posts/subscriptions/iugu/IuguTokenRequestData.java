/*
 * Gson body for the payment token call; only the fields marked @Expose are meant to be sent under
 * their serialized names.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IuguTokenRequestData {

    /**
     * Defaults to credit_card. account_id and data must be set by the caller, and test stays false
     * unless set.
     */
    @SerializedName("method") @Expose
    public String method = "credit_card";

    @SerializedName("account_id") @Expose
    public String account_id;

    @SerializedName("test") @Expose
    public boolean test;

    @SerializedName("data") @Expose
    public IuguCardData data;
}
