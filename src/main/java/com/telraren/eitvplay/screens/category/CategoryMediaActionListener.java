/*
 * Two callbacks: one clears the bar's selection, the other selects the category at categoryPath.
 */
package com.telraren.eitvplay.screens.category;

/**
 * Told when a category's media screen is left or shown again, to keep the category bar selection.
 */
public interface CategoryMediaActionListener {
    void clearSelection();

    void selectCategory(String categoryPath);
}
