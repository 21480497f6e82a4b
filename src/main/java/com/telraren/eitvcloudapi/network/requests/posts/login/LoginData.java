/*
 * Request body with the fields login and password; the constructor takes them in that order, so
 * swapped arguments are sent swapped.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginData {

    @SerializedName("login") @Expose
    public String login;

    @SerializedName("password") @Expose
    public String password;

    public LoginData(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
