/*
 * Fields bind to JSON keys by name, so thumb_url keeps the server's snake case.
 */
package com.telraren.eitvcloudapi.model;

import java.util.LinkedList;

/**
 * Reply of the app-members request on the main host: the portals of one app, a page at a time.
 */
public class AppMembers {
    public LinkedList<Member> instances;
    /**
     * Tells whether more pages of instances follow.
     */
    public Pagination pagination;

    public static class Member {
        public String name;
        public String domain;
        public String thumb_url;
    }
}
