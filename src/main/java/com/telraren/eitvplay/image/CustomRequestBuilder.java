package com.telraren.eitvplay.image;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.l;
import com.bumptech.glide.load.o.d.m;

public class CustomRequestBuilder<TranscodeType> extends com.bumptech.glide.i_2<TranscodeType> implements Cloneable {

    CustomRequestBuilder(com.bumptech.glide.c_2 glide, com.bumptech.glide.j requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> x0(@Nullable com.bumptech.glide.q.e_2<TranscodeType> listener) {
        super.x0(listener);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> a(@NonNull com.bumptech.glide.q.a<?> requestOptions) {
        return (CustomRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @NonNull
    @Override
    public CustomRequestBuilder<TranscodeType> d() {
        return (CustomRequestBuilder<TranscodeType>) super.d();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestBuilder<TranscodeType> f(@NonNull Class<?> clazz) {
        return (CustomRequestBuilder<TranscodeType>) super.f(clazz);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestBuilder<TranscodeType> g(@NonNull com.bumptech.glide.load.engine.j diskCacheStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.g(diskCacheStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestBuilder<TranscodeType> h(@NonNull m downsampleStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.h(downsampleStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestBuilder<TranscodeType> R0(@Nullable Object model) {
        super.R0(model);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> S0(@Nullable String newModel) {
        super.S0(newModel);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> U() {
        return (CustomRequestBuilder<TranscodeType>) super.U();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> W() {
        return (CustomRequestBuilder<TranscodeType>) super.W();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> Y() {
        return (CustomRequestBuilder<TranscodeType>) super.Y();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> b0(int width, int height) {
        return (CustomRequestBuilder<TranscodeType>) super.b0(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> f0(@NonNull com.bumptech.glide.g_2 priority) {
        return (CustomRequestBuilder<TranscodeType>) super.f0(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> CustomRequestBuilder<TranscodeType> m0(@NonNull com.bumptech.glide.load.g_2<Y> option, @NonNull Y value) {
        return (CustomRequestBuilder<TranscodeType>) super.m0(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> o0(@NonNull com.bumptech.glide.load.f_2 signature) {
        return (CustomRequestBuilder<TranscodeType>) super.o0(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> p0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (CustomRequestBuilder<TranscodeType>) super.p0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> q0(boolean flag) {
        return (CustomRequestBuilder<TranscodeType>) super.q0(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> r0(@NonNull l<Bitmap> transformation) {
        return (CustomRequestBuilder<TranscodeType>) super.r0(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> w0(boolean flag) {
        return (CustomRequestBuilder<TranscodeType>) super.w0(flag);
    }

}
