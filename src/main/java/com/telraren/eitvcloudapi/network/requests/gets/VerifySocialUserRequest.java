/*
 * Verifies a social-network user at a path rooted at the host, sending the options map as query
 * parameters and decoding SocialNetworkUser.
 */
package com.telraren.eitvcloudapi.network.requests.gets;

import com.telraren.eitvcloudapi.model.user.SocialNetworkUser;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface VerifySocialUserRequest {

    @GET("/social_users/verify.json")
    Call<SocialNetworkUser> get(@QueryMap Map<String, String> options);
}
