/*
 * One question in a quiz submission; Gson writes the answers map as a JSON object keyed by the
 * map's keys.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class QuestionAttributes {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("answers_attributes")
    @Expose
    public Map<String, AnswersAttributes> answers_attributes;

}
