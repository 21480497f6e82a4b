/*
 * Gson deserializer built with a page name that hands the JSON object, as it is, to a fresh
 * default Gson for whatever type was requested.
 */
package com.telraren.eitvcloudapi.network.deserializers;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class EitvJsonDeserializer implements JsonDeserializer<Object> {
    private String pageName;

    public EitvJsonDeserializer(String page) {
        super();
        this.pageName = page;
    }

    private void checkPage(JsonElement json) {
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject.has("page")) {
            String jPage = jsonObject.get("page").getAsString();
            jPage.startsWith(pageName);
        }
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        checkPage(json);
        // Throws if the element is not a JSON object, such as an array or JSON null.
        JsonObject jsonObject = json.getAsJsonObject();
        Gson gson = new Gson();
        return gson.fromJson(jsonObject, typeOfT);
    }
}
