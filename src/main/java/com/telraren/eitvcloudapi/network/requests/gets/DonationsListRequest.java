/*
 * Retrofit endpoint that lists a user's donations. The leading slash makes the path resolve from
 * the host root, not under any path in the base URL.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.DonationsList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface DonationsListRequest {

    @GET("/management/users/{user_id}/donations.json")
    Call<DonationsList> get(@Path("user_id") String userId, @QueryMap Map<String, String> options);
}
