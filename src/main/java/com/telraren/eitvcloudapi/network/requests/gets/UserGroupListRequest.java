/*
 * Retrofit endpoint for user_groups.json decoded into UserGroupInfoList, with every options entry
 * appended as a query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.UserGroupInfoList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface UserGroupListRequest {

    @GET("user_groups.json")
    Call<UserGroupInfoList> get(@QueryMap Map<String, String> options);
}
