/*
 * Holds the result of a card tokenization call and parses its errors field, which can arrive
 * either as a plain value or as an object of per-field message arrays. ErrorStateDeserializer
 * first maps every other key through a plain Gson. It then reads errors by hand: a primitive goes
 * into errors as text, while an object fills methodList, numberList and yearList from its method,
 * number and year arrays.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IuguTokenResponse implements Serializable {

    /**
     * The server's id key is kept here as the token.
     */
    @SerializedName("id") public String token;
    @SerializedName("method") public String method;
    @SerializedName("test") public boolean test;
    @SerializedName("extra_info") public ExtraInfo extraInfo;
    /**
     * Set only from a primitive errors value. The deserializer strips errors before Gson runs, so
     * an object-valued errors leaves this null.
     */
    @SerializedName("errors") public String errors;

    /**
     * Set by ErrorStateDeserializer only when errors is an object that holds all three of method,
     * number and year as arrays; each list keeps that array's entries in order.
     */
    public List<String> methodList;
    public List<String> numberList;
    public List<String> yearList;

    public class ExtraInfo {
        @SerializedName("bin") public String bin;
        @SerializedName("display_number") public String display_number;
        @SerializedName("brand") public String brand;
        @SerializedName("holder_name") public String holder_name;
        @SerializedName("month") public int month;
        @SerializedName("year") public int year;
    }

    /**
     * The root JSON must be an object, since getAsJsonObject throws otherwise. The result always
     * comes from the reflective parse, with the error data added on top.
     */
    public static class ErrorStateDeserializer implements JsonDeserializer<IuguTokenResponse> {
        @Override
        public IuguTokenResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // errors is left out of the copy because the errors field is a String, and default
            // Gson rejects a string field whose JSON value is an object.
            JsonObject plain = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                if (!"errors".equals(entry.getKey())) plain.add(entry.getKey(), entry.getValue());
            }
            // A fresh Gson is used instead of context, so if this deserializer is registered for
            // IuguTokenResponse, the call does not re-enter it. @SerializedName names still apply,
            // including inside ExtraInfo.
            IuguTokenResponse response = new Gson().fromJson(plain, IuguTokenResponse.class);

            JsonObject jsonObject = json.getAsJsonObject();
            ArrayList<String> method = new ArrayList<>();
            ArrayList<String> number = new ArrayList<>();
            ArrayList<String> year = new ArrayList<>();

            JSONObject object;
            if (jsonObject.has("errors")) {
                JsonElement errors = jsonObject.get("errors");
                if(errors != null && !errors.isJsonNull()){
                    // Numbers and booleans are primitives too and are kept in string form, so
                    // false becomes "false".
                    if(errors.isJsonPrimitive()){
                        response.errors = errors.getAsString();
                    }
                    else{
                        try {
                            // An errors array rather than an object makes this constructor throw,
                            // which lands in the catch with all lists unset.
                            object = new JSONObject(errors.toString());
                            // getJSONArray throws when a key is missing or is not an array, so all
                            // three keys are needed. For example, {"number":["is invalid"]} alone
                            // throws on method and sets no list, while {"method":[],"number":["is
                            // invalid"],"year":[]} gives numberList ["is invalid"] and two empty
                            // lists.
                            JSONArray jsonMethod = object.getJSONArray("method");
                            JSONArray jsonNumber = object.getJSONArray("number");
                            JSONArray jsonYear = object.getJSONArray("year");

                            if(jsonMethod != null) {
                                for (int i = 0; i < jsonMethod.length(); i++) {
                                    method.add(jsonMethod.getString(i));
                                }
                            }
                            if(jsonNumber != null) {
                                for (int i = 0; i < jsonNumber.length(); i++) {
                                    number.add(jsonNumber.getString(i));
                                }
                            }
                            if(jsonYear != null) {
                                for (int i = 0; i < jsonYear.length(); i++) {
                                    year.add(jsonYear.getString(i));
                                }
                            }

                            // The lists are assigned only after all three arrays are read, so a
                            // failure part-way leaves none of them set.
                            response.methodList = method;
                            response.numberList = number;
                            response.yearList = year;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
            return response;
        }
    }
}
