/*
 * Retrofit endpoint that fetches one UserGroup by placing userGroupId in the path and sending the
 * options map as query parameters.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.UserGroup;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface UserGroupRequest {

    @GET("user_groups/{user_group_id}.json")
    Call<UserGroup> get(@Path("user_group_id") String userGroupId, @QueryMap Map<String, String> options);
}
