/*
 * Request body carrying the user's password under the password key, for email verification.
 */
package com.telraren.eitvcloudapi.network.requests.puts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmailVerificationData {

    @SerializedName("password") @Expose
    public String password;

    public EmailVerificationData(String password) {
        this.password = password;
    }
}
