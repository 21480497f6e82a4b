/*
 * Fields bind to JSON keys by name; only categoryInfo is renamed, from the key category.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a category reply: the category and a page of its media.
 */
public class Category {
    @SerializedName("category")
    public CategoryInfo categoryInfo;
    public List<GeneralMediaInfo> medias;
    /**
     * Pages medias only.
     */
    public Pagination pagination;

    public static class CategoryInfo {
        public String id;
        public String name;
        public String thumb_url;
    }
}
