/*
 * Gson target for a subscription reply: the common status plus the applied coupon, the resulting
 * user group and the payment field errors.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

/**
 * Reply to a subscription or coupon; errors lists the messages per payment field.
 */
public class SubscribeUserGroupResponse extends DefaultStatusResponse {
    @SerializedName("coupon") public Coupon coupon;
    @SerializedName("user_group") public UserGroupInfo user_group;
    @SerializedName("errors") public Errors errors;

    public static class Errors {
        /**
         * These fields carry no SerializedName, so Gson matches each to the JSON key spelled like
         * it; a list stays null when its key is absent, and renaming a field breaks its mapping.
         */
        public LinkedList<String> base, coupon_errors, card_number;
        public LinkedList<String> card_holder_name, card_holder_cpf_cnpj, card_holder_date_of_birth,
                card_holder_phone_area_code, card_holder_phone_number;
        public LinkedList<String> payer_name, payer_cpf_cnpj, payer_phone_area_code, payer_phone_number;
        public LinkedList<String> payer_address_street, payer_address_number, payer_address_complement,
                payer_address_district, payer_address_city, payer_address_state, payer_address_zip_code,
                payer_address_country;
    }
}
