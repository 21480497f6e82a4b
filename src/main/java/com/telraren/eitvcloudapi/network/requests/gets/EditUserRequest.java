/*
 * Fetches a user's edit data as GenericUser from a path that starts with a slash, so it resolves
 * from the host root.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.user.GenericUser;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface EditUserRequest {

    @GET("/management/users/{user_id}/edit.json")
    Call<GenericUser> get(@Path("user_id") String userId);
}
