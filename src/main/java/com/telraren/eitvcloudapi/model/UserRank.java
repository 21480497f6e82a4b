/*
 * Gson model of one leaderboard row: the position, the points, a name and a thumb_url.
 */
package com.telraren.eitvcloudapi.model;

public class UserRank {
    public String name;
    public String thumb_url;
    public int position;
    public int points;
}
