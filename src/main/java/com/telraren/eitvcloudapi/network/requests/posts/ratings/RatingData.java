/*
 * Rating request body; score is a String, so Gson writes it as a JSON string, not a number.
 */
package com.telraren.eitvcloudapi.network.requests.posts.ratings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RatingData {

    @SerializedName("score") @Expose
    public String score;

    public RatingData(String score) {
        this.score = score;
    }
}
