package com.telraren.eitvplay.search;

/**
 * Search query narrowed to one channel.
 */
public class ChannelSearch extends SearchListener2
{
    public String channelId;
}
