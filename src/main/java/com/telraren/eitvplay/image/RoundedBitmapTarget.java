/*
 * Glide target that shows a loaded bitmap as a circular drawable. When built with saveToDisk, it
 * also hands the bitmap to ConfigStore.saveImage under saveName.
 */
package com.telraren.eitvplay.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.telraren.eitvplay.offline.ConfigStore;

public class RoundedBitmapTarget extends com.bumptech.glide.request.target.BitmapImageViewTarget {

    private boolean saveToDisk;
    private String saveName;
    private Context context;

    public RoundedBitmapTarget(Context context, AppCompatImageView imageView, ImageTint tint) {
        super(imageView);
        this.context = context;
    }

    public RoundedBitmapTarget(Context context, AppCompatImageView imageView, ImageTint tint, boolean saveToDisk, String saveName) {
        super(imageView);
        this.context = context;
        this.saveToDisk = saveToDisk;
        this.saveName = saveName;
    }

    @Override
    public void onResourceReady(Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
        // The superclass first sets the plain bitmap, which is then replaced by a circular
        // drawable made with the stored context's resources. The context must therefore still be
        // valid at this point.
        super.onResourceReady(resource, transition);
        ImageView imageView = getView();
        androidx.core.graphics.drawable.RoundedBitmapDrawable circularBitmapDrawable = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(context.getResources(), resource);
        circularBitmapDrawable.setCircular(true);
        imageView.setImageDrawable(circularBitmapDrawable);
        // Only the five-argument constructor sets saveName, and it is also the only way saveToDisk
        // becomes true.
        if (saveToDisk) {
            ConfigStore.saveImage(resource, saveName);
        }
    }
}
