package com.telraren.eitvplay.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseTarget implements com.bumptech.glide.q.j.i_2 {

    private com.bumptech.glide.q.c_2 request;

    @Override
    public void c(@Nullable com.bumptech.glide.q.c_2 request) {
        this.request = request;
    }

    @Nullable
    @Override
    public com.bumptech.glide.q.c_2 f() {
        return request;
    }

    @Override
    public void o0() {}

    @Override
    public void s1() {}

    @Override
    public void onDestroy() {}

    @Override
    public void d(@Nullable Drawable drawable) {}

    @Override
    public void e(@Nullable Drawable drawable) {}

    @Override
    public void b(@NonNull Object resource, @Nullable com.bumptech.glide.q.k.b_2 transition) {}

    @Override
    public void g(@Nullable Drawable drawable) {}

    @Override
    public void a(@NonNull com.bumptech.glide.q.j.h_2 callback) {}

    @Override
    public void h(@NonNull com.bumptech.glide.q.j.h_2 callback) {}
}
