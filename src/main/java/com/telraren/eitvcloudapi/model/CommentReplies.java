/*
 * Gson model of one page of replies under a comment, each a Comment.CommentInfo.
 */
package com.telraren.eitvcloudapi.model;

import java.util.LinkedList;

public class CommentReplies {
    public LinkedList<Comment.CommentInfo> children;
    public Pagination pagination;
}
