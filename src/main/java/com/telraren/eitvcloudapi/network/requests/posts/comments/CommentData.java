/*
 * Request body for a comment that carries only its text under the key comment and, unlike
 * CommentDataReply, no parent_id.
 */
package com.telraren.eitvcloudapi.network.requests.posts.comments;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentData {

    @SerializedName("comment") @Expose
    public String comment;

    public CommentData(String comment) {
        this.comment = comment;
    }
}
