/*
 * Wraps social sign-up data under the JSON key user; NewSocialUserRequest sends this as its body.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FormSocialUser {

    @SerializedName("user")
    @Expose
    public SocialUserData user;
}
