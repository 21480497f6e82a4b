/*
 * Retrofit endpoint that lists the custom fields of the media collection named by the path
 * segment, decoded as CustomFieldsList.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface CustomFieldsRequest {

    @GET("{collection}/custom_fields.json")
    Call<CustomFieldsList> get(@Path("collection") String collection);
}
