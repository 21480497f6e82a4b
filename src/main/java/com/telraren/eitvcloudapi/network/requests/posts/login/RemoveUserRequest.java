/*
 * Removes a user with a POST, putting the user id in the path and RemoveUserData in the body, and
 * returns a status response.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RemoveUserRequest {

    @POST("/management/users/{id}/remove.json")
    Call<DefaultStatusResponse> removeUser(@Path("id") String userId, @Body RemoveUserData data);
}
