/*
 * Lists a user's entries as TvOdInfoList from a path rooted at the host; userId fills the path and
 * each options entry is sent as a query parameter.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.TvOdInfoList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface TvOdsUserRequest {

    @GET("/management/users/{user_id}/tvods.json")
    Call<TvOdInfoList> get(@Path("user_id") String userId, @QueryMap Map<String, String> options);
}
