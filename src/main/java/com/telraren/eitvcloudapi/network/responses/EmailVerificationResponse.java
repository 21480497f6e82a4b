/*
 * Reply to an email verification request.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.google.gson.annotations.SerializedName;

/**
 * The status comes as text ("true" on success).
 */
public class EmailVerificationResponse {
    /**
     * Compare as text, such as "true".equals(status), which also copes with null.
     */
    @SerializedName("status") public String status;
}
