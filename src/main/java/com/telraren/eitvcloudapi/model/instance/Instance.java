/*
 * Gson model whose only field, bound from the key instance, holds the portal settings.
 */
package com.telraren.eitvcloudapi.model.instance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of info.json, the portal's settings.
 */
public class Instance implements Serializable {
    @SerializedName("instance")
    public InstanceInfo instanceInfo;

    /**
     * True when the customized menu has an entry the app can show.
     */
    public boolean haveAvailableMenuItems() {
        // Null settings or a missing menu list count as having no entries.
        if (instanceInfo == null || instanceInfo.menu_items == null) return false;
        for (EitvMenuItem item : instanceInfo.menu_items) {
            // Stops at the first available item; an empty list gives false.
            if (item.available) return true;
        }
        return false;
    }
}
