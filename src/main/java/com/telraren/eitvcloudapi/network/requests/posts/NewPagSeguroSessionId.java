/*
 * Sends a POST with no body to pagseguro_sessions.json and decodes the reply into
 * PagSeguroSessionIdResponse.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.telraren.eitvcloudapi.network.responses.PagSeguroSessionIdResponse;

import retrofit2.Call;
import retrofit2.http.POST;

public interface NewPagSeguroSessionId {

    @POST("pagseguro_sessions.json")
    Call<PagSeguroSessionIdResponse> postNewPagSeguroSessionid();
}
