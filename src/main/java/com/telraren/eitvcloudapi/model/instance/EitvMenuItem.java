/*
 * Holds one entry of a menu tree as parsed by Gson, and children nests items of the same type, so
 * a whole menu arrives as a recursive structure. The annotated fields come from JSON keys, while
 * the plain fields after children hold extra values for each item.
 */
package com.telraren.eitvcloudapi.model.instance;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.MultiLanguageText;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EitvMenuItem implements Serializable {

    @SerializedName("id")
    public String id;

    @SerializedName("parent_id")
    public String parent_id;

    @SerializedName("menu_text")
    public MultiLanguageText menu_text;

    @SerializedName("menu_type")
    public String menu_type;

    @SerializedName("menu_values")
    public MenuValues menu_values;

    @SerializedName("position")
    public int position;

    @SerializedName("navigation_bar")
    public boolean navigation_bar;

    @SerializedName("navigation_bar_text")
    public MultiLanguageText navigation_bar_text;

    @SerializedName("new_tab")
    public boolean new_tab;

    @SerializedName("available")
    public boolean available;

    @SerializedName("thumb")
    public String thumb;

    @SerializedName("thumb_url")
    public String thumb_url;

    @SerializedName("url")
    public String url;


    /**
     * Null when the key is absent, so code walking the tree has to check for null as well as for
     * an empty list.
     */
    @SerializedName("children")
    public List<EitvMenuItem> children;

    public int thumb_id;
    public GeneralMediaInfo mediaInfo;
    public boolean selected;
    public boolean following;
    public int count;
    public Object userObj;

    /**
     * This is a non-static inner class, so each instance holds a reference to its enclosing
     * EitvMenuItem, and Java serialization writes that item along with it.
     */
    public class MenuValues implements Serializable {
        @SerializedName("collection_type")
        public String collection_type;

        @SerializedName("member_id")
        public String member_id;

        @SerializedName("member_type")
        public String member_type;

        @SerializedName("url")
        public String url;

        @SerializedName("url_display_app")
        public String url_display_app;

        @SerializedName("url_security_public")
        public String url_security_public;

        @SerializedName("url_security_private")
        public String url_security_private;
    }

    /**
     * Returns the top-level url field, which is separate from menu_values.url.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
