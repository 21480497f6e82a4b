/*
 * Card details for tokenization that Gson writes as number, verification_value, month and year,
 * with the holder's name split into first_name and last_name. Every value is a String.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IuguCardData {

    @SerializedName("number") @Expose
    public String number;

    @SerializedName("verification_value") @Expose
    public String verification_value;

    @SerializedName("month") @Expose
    public String month;

    @SerializedName("year") @Expose
    public String year;

    @SerializedName("first_name") @Expose
    public String first_name;

    @SerializedName("last_name") @Expose
    public String last_name;
}
