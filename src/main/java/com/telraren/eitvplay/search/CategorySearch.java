/*
 * Search query narrowed to a comma-joined list of category ids.
 */
package com.telraren.eitvplay.search;

public class CategorySearch extends SearchQuery
{
    public String categoryIds;
}
