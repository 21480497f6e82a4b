/*
 * Retrofit endpoint that fetches app_members.json as AppMembers, appending every entry of the
 * options map as a query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.AppMembers;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface AppMembersRequest {

    @GET("app_members.json")
    Call<AppMembers> get(@QueryMap Map<String, String> options);
}
