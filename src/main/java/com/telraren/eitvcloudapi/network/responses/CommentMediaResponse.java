/*
 * Reply to posting a comment: a success flag and the new comment's id.
 */
package com.telraren.eitvcloudapi.network.responses;

import com.google.gson.annotations.SerializedName;

public class CommentMediaResponse {
    @SerializedName("status") public boolean status;
    @SerializedName("comment_id") public String comment_id;

    public boolean isSuccessfull() {
        return status;
    }
}
