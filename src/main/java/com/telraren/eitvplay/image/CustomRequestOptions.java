package com.telraren.eitvplay.image;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.l;
import com.bumptech.glide.load.o.d.m;

public final class CustomRequestOptions extends com.bumptech.glide.q.f_2 implements Cloneable{

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions a(@NonNull com.bumptech.glide.q.a<?> o) {
        return (CustomRequestOptions) super.a(o);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions c() {
        return (CustomRequestOptions) super.c();
    }

    @NonNull
    @Override
    public CustomRequestOptions d() {
        return (CustomRequestOptions) super.d();
    }

    @NonNull
    @SuppressWarnings("CheckResult")
    @Override
    @CheckResult
    public CustomRequestOptions clone() {
        return (CustomRequestOptions) super.clone();
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions f(@NonNull Class<?> clazz) {
        return (CustomRequestOptions) super.f(clazz);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions g(@NonNull com.bumptech.glide.load.engine.j diskCacheStrategy) {
        return (CustomRequestOptions) super.g(diskCacheStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions h(@NonNull m downsampleStrategy) {
        return (CustomRequestOptions) super.h(downsampleStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions R() {
        super.R();
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions U() {
        return (CustomRequestOptions) super.U();
    }

    @NonNull
    @CheckResult

    @Override
    public CustomRequestOptions W() {
        return (CustomRequestOptions) super.W();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions Y() {
        return (CustomRequestOptions) super.Y();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions b0(int width, int height) {
        return (CustomRequestOptions) super.b0(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions f0(@NonNull com.bumptech.glide.g_2 priority) {
        return (CustomRequestOptions) super.f0(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> CustomRequestOptions m0(@NonNull com.bumptech.glide.load.g_2<Y> option, @NonNull Y value) {
        return (CustomRequestOptions) super.m0(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions o0(@NonNull com.bumptech.glide.load.f_2 signature) {
        return (CustomRequestOptions) super.o0(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions p0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (CustomRequestOptions) super.p0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions q0(boolean flag) {
        return (CustomRequestOptions) super.q0(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions r0(@NonNull l<Bitmap> transformation) {
        return (CustomRequestOptions) super.r0(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions w0(boolean flag) {
        return (CustomRequestOptions) super.w0(flag);
    }

}
