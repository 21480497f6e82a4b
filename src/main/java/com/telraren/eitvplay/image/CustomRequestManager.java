/*
 * Glide request manager that hands out CustomRequestBuilder instances and stores its default
 * options as CustomRequestOptions. This keeps both halves of the custom request API in their
 * subclass types.
 */
package com.telraren.eitvplay.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.manager.RequestManagerTreeNode;

public class CustomRequestManager extends com.bumptech.glide.RequestManager {

    public CustomRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> CustomRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every typed request starts here. asBitmap, asDrawable and load reach this method through
        // the superclass, which is why their casts below hold.
        return new CustomRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<Bitmap> asBitmap() {
        return (CustomRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<Drawable> asDrawable() {
        return (CustomRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<Drawable> load(@Nullable String string) {
        return (CustomRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions requestOptions) {
        // Plain RequestOptions are copied onto a fresh CustomRequestOptions before being stored,
        // so options later taken from this manager are always the subclass.
        if (requestOptions instanceof CustomRequestOptions) {
            super.setRequestOptions(requestOptions);
        }
        else {
            super.setRequestOptions(new CustomRequestOptions().apply(requestOptions));
        }
    }
}
