/*
 * Immutable ImageTint: the colour and mode are fixed at construction and returned unchanged.
 */
package com.telraren.eitvplay.image;

import android.graphics.PorterDuff;

public class TintFilter implements ImageTint {

    private final int color;
    private final PorterDuff.Mode mode;

    /**
     * No checks are made; a null mode is stored and returned as is.
     */
    public TintFilter(int color, PorterDuff.Mode mode) {
        this.color = color;
        this.mode = mode;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public PorterDuff.Mode getMode() {
        return mode;
    }
}
