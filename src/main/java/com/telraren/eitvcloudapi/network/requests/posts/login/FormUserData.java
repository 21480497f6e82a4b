/*
 * Fields of the plain JSON sign-up form, sent inside FormUser under the user key. The confirmation
 * fields travel next to the originals, and this class does not check that they match.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.requests.posts.PropertiesAttributes;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class FormUserData {

    @Expose
    @SerializedName("permission")
    public String permission;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("password_confirmation")
    public String password_confirmation;

    @Expose
    @SerializedName("password")
    public String password;

    @Expose
    @SerializedName("email_confirmation")
    public String email_confirmation;

    @Expose
    @SerializedName("email")
    public String email;

    @Expose
    @SerializedName("language")
    public String language;

    /**
     * Custom properties are sent as a JSON object keyed by the map's keys, with each value a
     * PropertiesAttributes entry.
     */
    @Expose
    @SerializedName("properties_attributes")
    public Map<String, PropertiesAttributes> properties_attributes;
}
