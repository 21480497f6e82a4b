/*
 * Holds one answer in a quiz submission: its id, value, user and question, each sent under the
 * named JSON key.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnswersAttributes {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("value")
    @Expose
    public String value;
    @SerializedName("user_id")
    @Expose
    public String user_id;
    @SerializedName("question_id")
    @Expose
    public String question_id;
}
