/*
 * Flat Gson mapping of the "user" object in a response; GenericUserDeserializer builds one from
 * that key, and User holds one under the same key.
 */
package com.telraren.eitvcloudapi.model.user;

import com.telraren.eitvcloudapi.model.Property;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;

    @SerializedName("properties")
    public List<Property> properties;

    @SerializedName("permission")
    public String permission;

    @SerializedName("type")
    public String type;

    @SerializedName("collection")
    public String collection;

    @SerializedName("user_file")
    public String user_file;

    @SerializedName("thumb_url")
    public String thumb_url;

    @SerializedName("language")
    public String language;

    /**
     * Kept as a String so leading zeros, as in 0123, survive.
     */
    @SerializedName("payment_card_last_4_digits")
    public String payment_card_last_4_digits;

    /**
     * The four flags are primitive booleans, so an absent key reads as false.
     */
    @SerializedName("facebook")
    public boolean facebook;

    @SerializedName("google")
    public boolean google;

    @SerializedName("guest")
    public boolean guest;

    @SerializedName("email_unsubscribed")
    public boolean email_unsubscribed;

}
