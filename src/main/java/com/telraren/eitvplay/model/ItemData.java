/*
 * Plain mutable holder of an item's image, title and id strings, read and written only through its
 * getters and setters.
 */
package com.telraren.eitvplay.model;

public class ItemData {
    private String image;
    private String title;
    private String id;

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(String id) {
        this.id = id;
    }
}
