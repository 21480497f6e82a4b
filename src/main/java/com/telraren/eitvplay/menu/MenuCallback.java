package com.telraren.eitvplay.menu;

import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;

import java.util.List;

/**
 * Callback for a menu view: clears it, shows a list of items, and reports a selected item.
 */
public interface MenuCallback {
    void clear();

    void showItems(List<EitvMenuItem> items, boolean removeMenu, boolean focus);

    void onItemSelected(EitvMenuItem item);
}
