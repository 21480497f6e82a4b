/*
 * Gson model of a plain channel list, with no pagination.
 */
package com.telraren.eitvcloudapi.model;

import java.util.LinkedList;

/**
 * The channels that have a programme guide.
 */
public class Guide {
    public LinkedList<ChannelInfo> list;
}
