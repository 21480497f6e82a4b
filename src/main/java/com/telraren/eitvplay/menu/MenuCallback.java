package com.telraren.eitvplay.menu;

import com.telraren.eitvcloudapi.model.instance.EitvMenuItem;

import java.util.List;

/**
 * Callback for a menu view: shows a list of items, tells when the menu is ready, and reports a
 * selected item.
 */
public interface MenuCallback {
    void onMenuReady();

    void showItems(List<EitvMenuItem> items, boolean removeMenu, boolean focus);

    void onItemSelected(EitvMenuItem item);
}
