/*
 * Retrofit service that sends an EmailVerificationData body by PUT for the verification record
 * named in the path.
 */
package com.telraren.eitvcloudapi.network.requests.puts;

import com.telraren.eitvcloudapi.network.responses.EmailVerificationResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface EmailVerificationRequest {

    /**
     * The email argument fills the id path segment, so the value passed is what addresses the
     * verification record.
     */
    @PUT("/email_verifies/{id}.json")
    Call<EmailVerificationResponse>  emailVerification(@Path("id") String email, @Body EmailVerificationData data);

}
