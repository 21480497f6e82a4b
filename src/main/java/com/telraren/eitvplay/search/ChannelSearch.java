/*
 * Adds channelId to SearchQuery's text to narrow the search.
 */
package com.telraren.eitvplay.search;

/**
 * Search query narrowed to one channel.
 */
public class ChannelSearch extends SearchQuery
{
    public String channelId;
}
