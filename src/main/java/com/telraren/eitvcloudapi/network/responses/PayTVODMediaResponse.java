/*
 * Gson target for a media purchase or coupon reply.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to a media payment or coupon; errors has the same shape as a user group's.
 */
public class PayTVODMediaResponse {
    /**
     * Uses a success key rather than status, so it does not extend DefaultStatusResponse.
     */
    @SerializedName("success") public boolean success;
    @SerializedName("coupon") public Coupon coupon;
    @SerializedName("media") public GeneralMediaInfo mediaInfo;
    @SerializedName("errors") public SubscribeUserGroupResponse.Errors errors;
}
