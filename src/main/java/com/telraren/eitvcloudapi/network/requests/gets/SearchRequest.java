/*
 * Three Retrofit search endpoints that all decode into Search: one global, one limited to
 * categories and one within a single channel. Each sends its options map as query parameters.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.Search;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface SearchRequest {

    @GET("search.json")
    Call<Search> search(@QueryMap Map<String, String> options);

    @GET("categories/search.json")
    Call<Search> searchCategories(@QueryMap Map<String, String> options);

    @GET("channels/{channel_id}/search.json")
    Call<Search> searchChannel(@Path("channel_id") String channelId, @QueryMap Map<String, String> options);
}
