/*
 * Request body for replacing a card: Gson writes the token under the card_token key.
 */
package com.telraren.eitvcloudapi.network.requests.puts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeCreditCardData {

    @SerializedName("card_token") @Expose
    public String card_token;

    public ChangeCreditCardData(String card_token) {
        this.card_token = card_token;
    }
}
