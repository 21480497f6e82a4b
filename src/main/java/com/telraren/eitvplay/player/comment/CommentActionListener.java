package com.telraren.eitvplay.player.comment;

import com.telraren.eitvcloudapi.model.Comment;

/**
 * Callback for like and report actions on a single comment.
 */
interface CommentActionListener {
    void onCommentLiked(Comment.CommentInfo info);

    void onCommentReported(Comment.CommentInfo info);
}
