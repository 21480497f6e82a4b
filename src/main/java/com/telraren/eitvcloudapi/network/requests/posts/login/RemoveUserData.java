/*
 * Request body that carries only a password, which Gson writes under the JSON key password.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RemoveUserData {

    @SerializedName("password") @Expose
    public String password;

    public RemoveUserData(String password) {
        this.password = password;
    }
}
