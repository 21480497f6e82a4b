/*
 * Quiz part of a submission; its questions map is sent under the JSON key questions_attributes
 * rather than the Java field's name.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class QuizAttributes {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("questions_attributes")
    @Expose
    public Map<String, QuestionAttributes> question_attributes;

}
