/*
 * Reads any JSON object as a SocialNetworkUser with a default Gson, ignoring the requested type
 * and context; a non-object element makes getAsJsonObject throw.
 */
package com.telraren.eitvcloudapi.network.deserializers;

import com.telraren.eitvcloudapi.model.user.SocialNetworkUser;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class FbUserDeserializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        JsonObject object = json.getAsJsonObject();
        Gson gson = new Gson();

        return gson.fromJson(object, SocialNetworkUser.class);
    }

}
