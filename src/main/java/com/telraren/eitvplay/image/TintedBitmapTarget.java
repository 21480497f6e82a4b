package com.telraren.eitvplay.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class TintedBitmapTarget extends com.bumptech.glide.q.j.b_2 {

    private ImageTint tint;

    public TintedBitmapTarget(ImageView imageView, ImageTint tint) {
        super(imageView);
        this.tint = tint;
    }

    @Override
    public void b(Bitmap resource, @Nullable com.bumptech.glide.q.k.b_2<? super Bitmap> transition) {
        super.b(resource, transition);
        ImageView imageView = j();
        imageView.setImageBitmap(resource);
        if (tint != null) {
            imageView.getDrawable().setColorFilter(tint.getColor(), tint.getMode());
        }
    }
}
