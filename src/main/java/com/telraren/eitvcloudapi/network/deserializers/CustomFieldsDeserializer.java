/*
 * Turns a response's "custom_fields" array into a CustomFieldsList keyed by field id, whatever
 * type Gson asks for. Each entry is read as a plain CustomField, then its "field_values" is read
 * again by field type: one string for text boxes and date pickers, a MultiValueCustomField list
 * for any other type.
 */
package com.telraren.eitvcloudapi.network.deserializers;

import com.telraren.eitvcloudapi.model.customfields.CustomField;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.customfields.MultiValueCustomField;
import com.telraren.eitvcloudapi.model.customfields.SimpleValueCustomField;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class CustomFieldsDeserializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Object
        JsonObject response = json.getAsJsonObject();
        Gson gson = new Gson();

        // Custom Fields
        CustomFieldsList customFields = new CustomFieldsList();
        // A LinkedHashMap keeps array order; if two entries share an id, the later one replaces
        // the value but keeps the first one's position, so ids a, b, a give two entries in the
        // order a, b.
        customFields.customFieldsList = new LinkedHashMap<String, CustomField>();  // Must keep ordering
        // Without the key the result is an empty map, not null.
        if (response.has("custom_fields")) {
            JsonArray array = response.get("custom_fields").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement field = array.get(i);
                CustomField customField = gson.fromJson(field, CustomField.class);
                if (customField.field_type.equals("text_box") ||
                        customField.field_type.equals("date_picker")) {
                    JsonElement jsonSimpleValue = field.getAsJsonObject().get("field_values");
                    customField.simple_value = new SimpleValueCustomField();
                    // A JSON number here is turned into its text form.
                    customField.simple_value.field_value = jsonSimpleValue.getAsString();
                } else {
                    // Multi-values
                    JsonArray multiValues = field.getAsJsonObject().get("field_values").getAsJsonArray();
                    customField.multi_values_list = new LinkedList<MultiValueCustomField>();
                    for (int j = 0; j < multiValues.size(); j++) {
                        // An item that fails to parse is logged and skipped, so the list can be
                        // shorter than the array while the field itself is kept.
                        try {
                            JsonElement multiValue = multiValues.get(j);
                            MultiValueCustomField item = gson.fromJson(multiValue, MultiValueCustomField.class);
                            customField.multi_values_list.add(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                customFields.customFieldsList.put(customField.id, customField);
            }
        }
        return customFields;
    }
}
