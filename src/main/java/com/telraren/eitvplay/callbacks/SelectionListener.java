/*
 * Single callback that receives a selected item as a plain Object.
 */
package com.telraren.eitvplay.callbacks;

public interface SelectionListener {
    void onSelected(Object object);
}
