/*
 * Request body that holds one access code, which Gson writes under the JSON key code.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessCodeData {

    @SerializedName("code") @Expose
    public String code;

    public AccessCodeData(String code) {
        this.code = code;
    }
}
