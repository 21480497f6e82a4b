/*
 * Single callback asking the implementer to load further items, for example when a list reaches
 * its end.
 */
package com.telraren.eitvplay.callbacks;

public interface LoadMoreListener {
    void loadMore();
}
