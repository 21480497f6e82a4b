package com.telraren.eitvplay.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.n.m;

public class CustomRequestManager extends com.bumptech.glide.j {

    public CustomRequestManager(com.bumptech.glide.c_2 glide, com.bumptech.glide.n.h_2 lifecycle, m requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> CustomRequestBuilder<ResourceType> i(@NonNull Class<ResourceType> resourceClass) {
        return new CustomRequestBuilder<>(a, this, resourceClass, b);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<Bitmap> j() {
        return (CustomRequestBuilder<Bitmap>) super.j();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<Drawable> k() {
        return (CustomRequestBuilder<Drawable>) super.k();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<Drawable> q(@Nullable String string) {
        return (CustomRequestBuilder<Drawable>) super.q(string);
    }

    @Override
    protected void v(@NonNull com.bumptech.glide.q.f_2 requestOptions) {
        if (requestOptions instanceof CustomRequestOptions) {
            super.v(requestOptions);
        }
        else {
            super.v(new CustomRequestOptions().a(requestOptions));
        }
    }
}
