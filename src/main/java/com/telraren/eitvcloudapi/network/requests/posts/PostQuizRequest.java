/*
 * Multipart POST of quiz results to quizzes/{quiz_id}/quiz_results.json. Each entry in answers
 * becomes a form part named by its key, and every part in files is added as it is.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

import java.util.List;
import java.util.Map;

public interface PostQuizRequest {

    @Multipart
    @POST("quizzes/{quiz_id}/quiz_results.json")
    Call<DefaultStatusResponse> postQuiz(@Path("quiz_id") String quizId, @PartMap Map<String, RequestBody> answers, @Part List<MultipartBody.Part> files);
}
