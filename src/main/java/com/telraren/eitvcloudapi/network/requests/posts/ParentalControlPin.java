/*
 * Request body that carries a parental-control pin, which Gson writes under the JSON key pin.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ParentalControlPin {

    @SerializedName("pin") @Expose
    public String pin;

    public ParentalControlPin(String pin) {
        this.pin = pin;
    }
}
