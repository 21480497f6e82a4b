package com.telraren.eitvplay.categorybar;

import com.telraren.eitvcloudapi.model.Category;

/**
 * Callback that reports which category entry the user tapped in a list.
 */
public interface CategoryInfoListener {
    void onCategoryInfoSelected(Category.CategoryInfo category);
}
