/*
 * A coupon as the server sends it: its code and its description.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.google.gson.annotations.SerializedName;

public class Coupon {
    @SerializedName("code") public String code;
    @SerializedName("description") public String description;
}
