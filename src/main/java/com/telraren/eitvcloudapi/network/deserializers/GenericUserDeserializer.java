/*
 * Builds a GenericUser from a response with a "user" object and an optional "custom_fields" array.
 * The user part maps straight to UserInfo; each custom field is read as a CustomField and its
 * "field_values" filled in by type, a string for text boxes and date pickers, a
 * MultiValueCustomField list otherwise. Fields stay in array order, duplicates included.
 */
package com.telraren.eitvcloudapi.network.deserializers;

import android.util.Log;

import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.MultiValueCustomField;
import com.telraren.eitvcloudapi.model.customfields.SimpleValueCustomField;
import com.telraren.eitvcloudapi.model.user.GenericUser;
import com.telraren.eitvcloudapi.model.user.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.LinkedList;

public class GenericUserDeserializer implements JsonDeserializer<Object> {
    private static final String TAG = "GenericUserDeserializer";

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Object
        JsonObject response = json.getAsJsonObject();
        Gson gson = new Gson();

        // User
        JsonElement userField = response.get("user");
        // When "user" is missing, get returns null and Gson's fromJson gives null, so GenericUser
        // gets a null UserInfo.
        UserInfo userInfo = gson.fromJson(userField, UserInfo.class);

        // Custom Fields
        LinkedList<CustomField> listCF = new LinkedList<CustomField>();
        if (response.has("custom_fields")) {
            JsonArray array = response.get("custom_fields").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement field = array.get(i);
                CustomField customField = gson.fromJson(field, CustomField.class);
                if (customField.field_type.equals("text_box") ||
                        customField.field_type.equals("date_picker")) {
                    JsonElement jsonSimpleValue = field.getAsJsonObject().get("field_values");
                    customField.simple_value = new SimpleValueCustomField();
                    customField.simple_value.field_value = jsonSimpleValue.getAsString();
                } else {
                    // Multi-values
                    JsonArray multiValues = field.getAsJsonObject().get("field_values").getAsJsonArray();
                    customField.multi_values_list = new LinkedList<MultiValueCustomField>();
                    for (int j = 0; j < multiValues.size(); j++) {
                        // A bad item is logged and skipped; the rest of the field's values still
                        // load.
                        try {
                            JsonElement multiValue = multiValues.get(j);
                            MultiValueCustomField item = gson.fromJson(multiValue, MultiValueCustomField.class);
                            customField.multi_values_list.add(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Unlike the map in CustomFieldsDeserializer, a repeated id is kept twice here.
                listCF.add(customField);
            }
            Log.d(TAG, "CreateCustomFieldsSize: " + listCF.size());
        }
        return new GenericUser(userInfo, listCF);
    }
}
