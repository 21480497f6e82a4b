package com.telraren.eitvcloudapi.model.user;

import com.telraren.eitvcloudapi.model.Property;
import com.google.gson.u.JsonKey;

import java.io.Serializable;
import java.util.List;

/**
 * Profile block read from the "user" key of user responses.
 */
public class UserInfo implements Serializable {
    @JsonKey ("id")
    public String id;

    @JsonKey ("name")
    public String name;

    @JsonKey ("email")
    public String email;

    @JsonKey ("properties")
    public List<Property> properties;

    @JsonKey ("permission")
    public String permission;

    @JsonKey ("type")
    public String type;

    @JsonKey ("collection")
    public String collection;

    @JsonKey ("user_file")
    public String user_file;

    @JsonKey ("thumb_url")
    public String thumb_url;

    @JsonKey ("language")
    public String language;

    /**
     * Holds only the card's final digits as text, so leading zeros are kept.
     */
    @JsonKey ("payment_card_last_4_digits")
    public String payment_card_last_4_digits;

    /**
     * Booleans default to false when the key is missing from the JSON.
     */
    @JsonKey ("facebook")
    public boolean facebook;

    @JsonKey ("google")
    public boolean google;

    @JsonKey ("guest")
    public boolean guest;

    @JsonKey ("email_unsubscribed")
    public boolean email_unsubscribed;

}
