/*
 * Gson target for a Vindi error reply.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Vindi error body: one entry per rejected parameter.
 */
public class VindiTokenError {

    /**
     * Null when the reply has no errors key; each entry names the rejected parameter and its
     * message.
     */
    @SerializedName("errors") public List<DefaultError> errors;

    public static class DefaultError {
        @SerializedName("id") public String id;
        @SerializedName("parameter") public String parameter;
        @SerializedName("message") public String message;
    }
}
