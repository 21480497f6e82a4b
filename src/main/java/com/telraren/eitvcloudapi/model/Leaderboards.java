/*
 * Gson model of one page of user ranks.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

public class Leaderboards {
    public List<UserRank> user_ranks;
    public Pagination pagination;
}
