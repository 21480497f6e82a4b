/*
 * Address nested under the address key of Payer. It has no constructor, so callers assign the
 * public fields directly, and any field left unassigned stays null.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Address {

    @SerializedName("street") @Expose
    public String street;

    /**
     * number is a String, so values with leading zeros or letters are sent unchanged.
     */
    @SerializedName("number") @Expose
    public String number;

    @SerializedName("complement") @Expose
    public String complement;

    @SerializedName("district") @Expose
    public String district;

    @SerializedName("zip_code") @Expose
    public String zip_code;

    @SerializedName("city") @Expose
    public String city;

    @SerializedName("state") @Expose
    public String state;

    @SerializedName("country") @Expose
    public String country;
}
