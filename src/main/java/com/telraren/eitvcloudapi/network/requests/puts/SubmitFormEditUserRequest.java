/*
 * Two Retrofit PUT calls that update a management user at the same path. One sends a FormUser as
 * the request body, and the other sends a multipart form made of named user fields, extra custom
 * fields and an image part.
 */
package com.telraren.eitvcloudapi.network.requests.puts;

import com.telraren.eitvcloudapi.network.requests.posts.login.FormUser;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

import java.util.Map;

public interface SubmitFormEditUserRequest {
    /**
     * The FormUser is serialized by the Retrofit converter, so this form carries no file; image
     * uploads need the multipart variant.
     */
    @PUT("/management/users/{user_id}.json")
    Call<DefaultStatusResponse> submitEditUser(@Path("user_id") String userId, @Body FormUser formUser);

    @Multipart
    @PUT("/management/users/{user_id}.json")
    Call<DefaultStatusResponse> submitEditUserWithImage(@Path("user_id") String userId,
                                                        @Part("user[name]") RequestBody userName,
                                                        @Part("user[email]") RequestBody userEmail,
                                                        @Part("user[email_confirmation]") RequestBody userEmailConfirmation,
                                                        @Part("user[password]") RequestBody userPassword,
                                                        @Part("user[password_confirmation]") RequestBody userPasswordconfirmation,
                                                        @Part("user[language]") RequestBody userLanguage,
                                                        @PartMap Map<String, RequestBody> customFields,
                                                        @Part MultipartBody.Part image);
}
