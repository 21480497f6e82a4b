/*
 * Request body for a reply: parent_id names the comment being answered and comment holds the text.
 * The constructor takes them in that same order.
 */
package com.telraren.eitvcloudapi.network.requests.posts.comments;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentDataReply {

    @SerializedName("parent_id") @Expose
    public String parent_id;

    @SerializedName("comment") @Expose
    public String comment;

    public CommentDataReply(String parent_id, String comment) {
        this.parent_id = parent_id;
        this.comment = comment;
    }
}
