package com.telraren.eitvplay;

import com.telraren.ebdemfoco.R;

/**
 * Attribute arrays of the app's own views, read by index (declare-styleable in res/values/attrs.xml).
 */
public final class ResourceAttrs {
    public static final int[] CustomInputField = R.styleable.CustomInputField;
    public static final int[] FixedAspectRatioFrameLayout = R.styleable.FixedAspectRatioFrameLayout;

    private ResourceAttrs() {
    }
}
