/*
 * Gson target for Vindi's tokenization reply.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Vindi's payment profile; its gateway_token is the card token sent to the portal.
 */
public class VindiTokenResponse {
    /**
     * Null when the reply lacks payment_profile, so check it before reading gateway_token.
     */
    @SerializedName("payment_profile") public PaymentProfile payment_profile;

    public static class PaymentProfile {
        @SerializedName("gateway_token") public String gateway_token;
    }
}
