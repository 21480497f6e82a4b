/*
 * Base reply type that several status replies extend without adding fields.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The portal's common reply: a status flag, a message to show, and whether the account's email
 * is verified (sent with login errors).
 */
public class DefaultStatusResponse {
    /**
     * Gson leaves the booleans false when their keys are absent, so a missing status reads as
     * failure.
     */
    @SerializedName("status") public boolean status;
    @SerializedName("message") public String message;
    @SerializedName("verified") public boolean verified;

    public boolean isSuccessful() {
        return status;
    }
}
