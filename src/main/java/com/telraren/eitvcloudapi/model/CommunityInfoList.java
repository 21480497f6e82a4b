/*
 * Gson model of one page of community summaries.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

public class CommunityInfoList {
    public List<CommunityInfo> list;
    public Pagination pagination;
}
