/*
 * A colour plus the PorterDuff mode used to apply it.
 */
package com.telraren.eitvplay.image;

import android.graphics.PorterDuff;

public interface ImageTint {

    int getColor();

    PorterDuff.Mode getMode();
}
