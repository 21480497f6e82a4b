/*
 * Gson model of a plain list of category summaries, with no pagination.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

public class CategoryInfoList {
    public List<Category.CategoryInfo> list;
}
