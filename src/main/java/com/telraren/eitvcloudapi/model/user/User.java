package com.telraren.eitvcloudapi.model.user;

import com.telraren.eitvcloudapi.model.Achievement;
import com.google.gson.u.JsonKey;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Model of the user response; each field is filled from the JSON key named in its annotation, and
 * keys absent from the response leave fields at their Java defaults.
 */
public class User implements Serializable {


    // User info
    @JsonKey ("user")
    public UserInfo userInfo;

    // User Payment Info
    @JsonKey ("payment_info")
    public PaymentInfo payment_info;

    /**
     * Inner (non-static) class, so each instance is tied to an enclosing User; it is also
     * Serializable, which serializing it will rely on.
     */
    public class PaymentInfo implements Serializable {
        @JsonKey ("cpf_cnpj")
        public String cpf_cnpj;

        @JsonKey ("name")
        public String name;

        public class UserAdress implements Serializable {
            @JsonKey ("zip_code")
            public String zip_code;

            @JsonKey ("street")
            public String street;

            @JsonKey ("number")
            public String number;

            @JsonKey ("complement")
            public String complement;

            @JsonKey ("district")
            public String district;

            @JsonKey ("city")
            public String city;

            @JsonKey ("state")
            public String state;
        }

        /**
         * Nested object under "address" in the payment info JSON.
         */
        @JsonKey ("address")
        public UserAdress address;
    }

    // Channels
    @JsonKey ("channels")
    public LinkedList<String> channelsIds;

    // Achievements
    @JsonKey ("achievement_points")
    public int achievement_points;

    /**
     * Ints default to 0 when the key is absent, so 0 cannot tell "missing" from a real zero.
     */
    @JsonKey ("achievement_rank")
    public int achievement_rank;

    @JsonKey ("achievements")
    public List<Achievement> achievements;

    /**
     * Kept apart from "achievements", so the same Achievement type can fall in either list.
     */
    @JsonKey ("achievements_blocked")
    public List<Achievement> achievements_blocked;


}
