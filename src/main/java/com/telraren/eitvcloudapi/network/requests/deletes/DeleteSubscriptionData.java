/*
 * Gson body for deleting a subscription, with the password under the key password; @Expose matters
 * only when Gson is set to require it.
 */
package com.telraren.eitvcloudapi.network.requests.deletes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeleteSubscriptionData {

    @SerializedName("password") @Expose
    public String password;

    public DeleteSubscriptionData(String password) {
        this.password = password;
    }
}
