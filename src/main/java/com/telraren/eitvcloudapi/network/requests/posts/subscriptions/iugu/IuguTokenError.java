/*
 * Error bodies by shape: Error422 holds a FieldErrors object under errors, while DefaultError
 * holds errors as one string.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Iugu error bodies: field errors on a 422, a plain message otherwise.
 */
public class IuguTokenError {

    public static class Error422 {
        @SerializedName("errors") public FieldErrors errors;
    }

    public static class FieldErrors {
        /**
         * Only the messages for the number field are mapped; Gson skips any other keys.
         */
        @SerializedName("number") public List<String> number;
    }

    public static class DefaultError {
        @SerializedName("errors") public String errors;
    }
}
