/*
 * Retrofit endpoint that fetches a single Category by putting categoryId into the path and sending
 * options as query parameters.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Category;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface CategoryRequest {

    @GET("categories/{category_id}.json")
    Call<Category> get(@Path("category_id") String categoryId, @QueryMap Map<String, String> options);
}
