/*
 * Gson wrapper for a single comment reply, with the comment under the key info.
 */
package com.telraren.eitvcloudapi.model;

public class Comment {
    public CommentInfo info;

    /**
     * rating is the user's own vote: "up", "down" or "".
     */
    public static class CommentInfo {
        public String id;
        public String content;
        public String user_id;
        public String user_name;
        /**
         * user_thum_url is the server's spelling and must stay as written for Gson to bind it.
         */
        public String user_thum_url;
        public String time_ago_in_words;
        public String status;
        public String rating;
        public int likes;
        /**
         * deslikes is the server's spelling; renaming the field would leave it at 0.
         */
        public int deslikes;
        public int num_children;
    }
}
