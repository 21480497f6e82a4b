/*
 * Middle layer of the quiz submission: PostQuizData wraps this object, and this object wraps the
 * QuizAttributes.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QuizResult {

    @SerializedName("quiz_attributes")
    @Expose
    public QuizAttributes quiz_attributes;

}
