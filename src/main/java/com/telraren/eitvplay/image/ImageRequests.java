/*
 * Static entry points that return Glide's request manager typed as CustomRequestManager.
 */
package com.telraren.eitvplay.image;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public final class ImageRequests {

    /**
     * Private constructor, so the class is never instantiated.
     */
    private ImageRequests() {}

    @NonNull
    public static CustomRequestManager with(@NonNull Context context) {
        // The cast holds only when Glide is set up to build CustomRequestManager; otherwise it
        // throws ClassCastException.
        return (CustomRequestManager) Glide.with(context);
    }

    @NonNull
    public static CustomRequestManager with(@NonNull Fragment fragment) {
        return (CustomRequestManager) Glide.with(fragment);
    }
}
