/*
 * Social login or sign-up data: a provider's access token, plus permission, language and custom
 * properties that are set after construction.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.requests.posts.PropertiesAttributes;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SocialUserData {

    @Expose
    @SerializedName("access_token")
    public String access_token;

    @Expose
    @SerializedName("provider")
    public String provider;

    @Expose
    @SerializedName("permission")
    public String permission;

    @Expose
    @SerializedName("language")
    public String language;

    @Expose
    @SerializedName("properties_attributes")
    public Map<String, PropertiesAttributes> properties_attributes;

    /**
     * Sets only the token and provider; permission, language and properties stay null until the
     * caller assigns them.
     */
    public SocialUserData(String token, String provider) {
        this.access_token = token;
        this.provider = provider;
    }

}
