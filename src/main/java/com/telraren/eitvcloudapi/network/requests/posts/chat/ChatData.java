/*
 * Request body for a chat message, which Gson writes as a single message field.
 */
package com.telraren.eitvcloudapi.network.requests.posts.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatData {

    @SerializedName("message") @Expose
    public String message;

    public ChatData(String message) {
        this.message = message;
    }
}
