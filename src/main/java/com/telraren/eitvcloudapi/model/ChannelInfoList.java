/*
 * Gson model of one page of channel summaries and its pagination.
 */
package com.telraren.eitvcloudapi.model;

import java.util.LinkedList;

public class ChannelInfoList {
    public LinkedList<ChannelInfo> list;
    public Pagination pagination;
}
