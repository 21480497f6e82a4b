/*
 * Gson model of one page of TVOD records.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

public class TvOdInfoList {
    public List<TvOdInfo> tvods;
    public Pagination pagination;
}
