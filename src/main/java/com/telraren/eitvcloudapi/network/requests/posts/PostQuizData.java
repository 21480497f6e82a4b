/*
 * Top-level quiz submission body, wrapping the result under the quiz_result JSON key.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PostQuizData {

    @SerializedName("quiz_result")
    @Expose
    public QuizResult quiz_result;

}
