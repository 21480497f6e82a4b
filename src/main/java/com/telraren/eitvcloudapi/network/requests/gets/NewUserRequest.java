/*
 * Fetches new-user data as GenericUser from a path rooted at the host, taking no parameters.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.user.GenericUser;

import retrofit2.Call;
import retrofit2.http.GET;

public interface NewUserRequest {

    @GET("/management/users/new.json")
    Call<GenericUser> get();
}
