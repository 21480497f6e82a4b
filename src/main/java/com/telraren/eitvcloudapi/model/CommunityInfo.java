/*
 * Gson model of a community summary; members_text arrives as a ready string.
 */
package com.telraren.eitvcloudapi.model;

public class CommunityInfo {
    public String id;
    public String name;
    public String description;
    public String members_text;
    public String thumb_url;
}
