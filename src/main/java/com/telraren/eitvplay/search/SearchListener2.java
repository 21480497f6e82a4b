package com.telraren.eitvplay.search;

/**
 * Search query over the whole app.
 */
public class SearchListener2
{
    public String text;
}
