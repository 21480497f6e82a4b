/*
 * Serializable Gson model; titleSingular binds title_singular, and enabled reads false when the
 * key is absent.
 */
package com.telraren.eitvcloudapi.model.instance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The portal's titles for one kind of content, and whether it is on.
 */
public class TypeInfo implements Serializable {
    public String title;
    @SerializedName("title_singular")
    public String titleSingular;
    public boolean enabled;
}
