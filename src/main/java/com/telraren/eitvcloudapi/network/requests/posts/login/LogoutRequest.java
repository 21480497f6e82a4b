/*
 * Two DELETE calls on the same host-rooted /sessions.json: a plain logout, and logoutRevokeToken,
 * which also sends its options map as query parameters.
 */
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface LogoutRequest {

    @DELETE("/sessions.json")
    Call<DefaultStatusResponse> logout();

    @DELETE("/sessions.json")
    Call<DefaultStatusResponse> logoutRevokeToken(@QueryMap Map<String, String> options);
}
