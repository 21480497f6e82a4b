/*
 * Payer block nested under the payer key of SubscriptionUserData. Its address field holds an
 * Address object, so the address sits one level deeper under payer.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Payer {

    @SerializedName("name") @Expose
    public String name;

    @SerializedName("cpf_cnpj") @Expose
    public String cpf_cnpj;

    @SerializedName("phone_area_code") @Expose
    public String phone_area_code;

    @SerializedName("phone_number") @Expose
    public String phone_number;

    @SerializedName("address") @Expose
    public Address address;
}
