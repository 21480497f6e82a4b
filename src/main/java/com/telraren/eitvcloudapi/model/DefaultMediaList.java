/*
 * Holds the medias and pagination keys shared by media list replies and exposes them through
 * getters, so callers can treat every subclass alike.
 */
package com.telraren.eitvcloudapi.model;

import java.util.LinkedList;
import java.util.List;

/**
 * One page of a media list; the subclasses tell which collection it came from.
 */
public abstract class DefaultMediaList {
    public LinkedList<GeneralMediaInfo> medias;
    public Pagination pagination;

    /**
     * Returns the live list, not a copy; it is null when the reply had no medias key.
     */
    public List<GeneralMediaInfo> getMediaList() {
        return medias;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
