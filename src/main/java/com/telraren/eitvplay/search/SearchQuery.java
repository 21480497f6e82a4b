/*
 * Holds the typed search text; ChannelSearch extends it with a channel.
 */
package com.telraren.eitvplay.search;

/**
 * Search query over the whole app.
 */
public class SearchQuery
{
    public String text;
}
