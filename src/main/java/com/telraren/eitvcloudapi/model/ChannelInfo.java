/*
 * Holds one channel record as parsed by Gson, with each field bound to the JSON key named in its
 * @SerializedName, and can go through Java serialization as a whole.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;

public class ChannelInfo implements Serializable {

    @SerializedName("id")
    public String id;

    @SerializedName("type")
    public String type;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("html_description")
    public String html_description;

    @SerializedName("thumb_url")
    public String thumb_url;

    /**
     * Boolean flags stay false and strings stay null when their key is absent from the JSON.
     */
    @SerializedName("promote")
    public boolean promote;

    @SerializedName("collection")
    public String collection;

    @SerializedName("demote")
    public boolean demote;

    @SerializedName("security")
    public String security;

    @SerializedName("user_parental_permission")
    public boolean user_parental_permission;

    @SerializedName("subscribed")
    public boolean subscribed;

    @SerializedName("live_linear")
    public boolean live_linear;

    @SerializedName("live_stream_type")
    public String live_stream_type;

    /**
     * Declared as a LinkedList, so Gson builds that list type for the property entries, and the
     * field is null if the key is missing.
     */
    @SerializedName("properties")
    public LinkedList<Property> properties;
}
