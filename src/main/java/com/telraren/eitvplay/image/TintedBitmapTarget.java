/*
 * Glide target that puts the loaded bitmap into its image view and, if a tint was given, applies
 * the tint's color and mode as a color filter.
 */
package com.telraren.eitvplay.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class TintedBitmapTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {

    private ImageTint tint;

    public TintedBitmapTarget(ImageView imageView, ImageTint tint) {
        super(imageView);
        this.tint = tint;
    }

    @Override
    public void onResourceReady(Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
        super.onResourceReady(resource, transition);
        ImageView imageView = getView();
        imageView.setImageBitmap(resource);
        // A null tint leaves the image uncolored. The filter is applied to the drawable that the
        // bitmap was just set as.
        if (tint != null) {
            imageView.getDrawable().setColorFilter(tint.getColor(), tint.getMode());
        }
    }
}
