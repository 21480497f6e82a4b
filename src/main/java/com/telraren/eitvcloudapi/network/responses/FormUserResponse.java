/*
 * Gson target for a user form reply, adding the screen flag and nested per-field errors to the
 * common status.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to a user form; errors lists the messages per field of the user.
 */
public class FormUserResponse extends DefaultStatusResponse {
    @SerializedName("screen") public boolean screen;
    /**
     * Read messages as errors.user.email; each level is null when the reply omits it, so check
     * before indexing.
     */
    @SerializedName("errors") public Errors errors;

    public static class Errors {
        @SerializedName("user") public UserErrors user;
    }

    public static class UserErrors {
        @SerializedName("name") public List<String> name;
        @SerializedName("email") public List<String> email;
        @SerializedName("password") public List<String> password;
    }
}
