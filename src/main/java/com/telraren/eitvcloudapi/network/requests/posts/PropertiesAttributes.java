/*
 * One custom property entry of a user form, linking a custom field id and the entry's own id to a
 * value.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PropertiesAttributes {

    @Expose
    @SerializedName("custom_field_id")
    public String custom_field_id;

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("value")
    public String value;
}
