/*
 * Fields bind by JSON key name; comments_pagination belongs to comments only, and next_media and
 * previous_media are whole media summaries.
 */
package com.telraren.eitvcloudapi.model;

import java.util.LinkedList;

/**
 * Gson model of a single media reply: the media, its first page of comments and its neighbours.
 */
public class GeneralMedia {
    public GeneralMediaInfo info;
    public LinkedList<Comment.CommentInfo> comments;
    public Pagination comments_pagination;
    public GeneralMediaInfo next_media;
    public GeneralMediaInfo previous_media;
    public String rating;
    public boolean user_parental_permission;
}
