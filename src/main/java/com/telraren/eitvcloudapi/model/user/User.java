/*
 * Plain data holder that Gson fills from a user response: "user" goes into UserInfo,
 * "payment_info" into the nested PaymentInfo with its address, and the other keys give channel ids
 * and achievement totals and lists. It and its nested classes implement Serializable, so a whole
 * User can be written as one object graph.
 */
package com.telraren.eitvcloudapi.model.user;

import com.telraren.eitvcloudapi.model.Achievement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class User implements Serializable {


    // User info
    @SerializedName("user")
    public UserInfo userInfo;

    // User Payment Info
    @SerializedName("payment_info")
    public PaymentInfo payment_info;

    /**
     * Declared as a non-static inner class, so each PaymentInfo instance belongs to an enclosing
     * User instance.
     */
    public class PaymentInfo implements Serializable {
        @SerializedName("cpf_cnpj")
        public String cpf_cnpj;

        @SerializedName("name")
        public String name;

        public class UserAdress implements Serializable {
            @SerializedName("zip_code")
            public String zip_code;

            @SerializedName("street")
            public String street;

            @SerializedName("number")
            public String number;

            @SerializedName("complement")
            public String complement;

            @SerializedName("district")
            public String district;

            @SerializedName("city")
            public String city;

            @SerializedName("state")
            public String state;
        }

        @SerializedName("address")
        public UserAdress address;
    }

    // Channels
    @SerializedName("channels")
    public LinkedList<String> channelsIds;

    // Achievements
    @SerializedName("achievement_points")
    public int achievement_points;

    /**
     * Primitive int, so when the key is absent Gson leaves it at 0 rather than null.
     */
    @SerializedName("achievement_rank")
    public int achievement_rank;

    @SerializedName("achievements")
    public List<Achievement> achievements;

    @SerializedName("achievements_blocked")
    public List<Achievement> achievements_blocked;


}
