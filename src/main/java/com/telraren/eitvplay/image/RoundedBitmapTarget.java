package com.telraren.eitvplay.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.telraren.eitvplay.offline.ConfigStore;

public class RoundedBitmapTarget extends com.bumptech.glide.q.j.b_2 {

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
    public void b(Bitmap resource, @Nullable com.bumptech.glide.q.k.b_2<? super Bitmap> transition) {
        super.b(resource, transition);
        ImageView imageView = j();
        androidx.core.graphics.drawable.c_2 circularBitmapDrawable = androidx.core.graphics.drawable.d_2.a(context.getResources(), resource);
        circularBitmapDrawable.e(true);
        imageView.setImageDrawable(circularBitmapDrawable);
        if (saveToDisk) {
            ConfigStore.saveImage(resource, saveName);
        }
    }
}
