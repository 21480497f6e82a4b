package com.telraren.eitvplay.player.comment;

import com.telraren.eitvcloudapi.model.Comment;

/**
 * Callback from a nested comment: a reply was deleted, or a newly posted reply is reported.
 */
interface CommentActionListener {
    void onReplyDeleted(Comment.CommentInfo info);

    void onCommentReported(Comment.CommentInfo info);
}
