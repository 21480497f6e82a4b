/*
 * Wraps the sign-up form under the JSON key user, the body that SubmitNewUserRequest.submitNewUser
 * sends.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FormUser {

    @SerializedName("user")
    @Expose
    public FormUserData user;
}
