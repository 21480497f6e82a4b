/*
 * RequestOptions subtype that only narrows the return type of Glide's fluent option methods, so
 * chains used with CustomRequestManager and CustomRequestBuilder stay CustomRequestOptions. Each
 * method delegates to the superclass and casts the result, which is this object or a clone of it.
 * Clones keep the runtime class, so the casts hold. The class adds no fields and is final.
 */
package com.telraren.eitvplay.image;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class CustomRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable{

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> o) {
        // Copies every option set on o into this object, overwriting any values this object
        // already had.
        return (CustomRequestOptions) super.apply(o);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions autoClone() {
        // After autoClone, each later change is made on a copy, so a locked shared instance can
        // still serve as a starting point.
        return (CustomRequestOptions) super.autoClone();
    }

    @NonNull
    @Override
    public CustomRequestOptions circleCrop() {
        return (CustomRequestOptions) super.circleCrop();
    }

    @NonNull
    @SuppressWarnings("CheckResult")
    @Override
    @CheckResult
    public CustomRequestOptions clone() {
        // The copy starts unlocked even if this instance was locked, so it can be changed freely.
        return (CustomRequestOptions) super.clone();
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions decode(@NonNull Class<?> clazz) {
        return (CustomRequestOptions) super.decode(clazz);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (CustomRequestOptions) super.downsample(downsampleStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestOptions lock() {
        // Freezes the options so that later changes throw; this object itself, not a copy, is
        // returned.
        super.lock();
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions optionalCenterCrop() {
        return (CustomRequestOptions) super.optionalCenterCrop();
    }

    @NonNull
    @CheckResult

    @Override
    public CustomRequestOptions optionalCenterInside() {
        return (CustomRequestOptions) super.optionalCenterInside();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions optionalFitCenter() {
        return (CustomRequestOptions) super.optionalFitCenter();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions override(int width, int height) {
        // Width and height in pixels to decode to, used in place of the target's measured size.
        return (CustomRequestOptions) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions priority(@NonNull com.bumptech.glide.Priority priority) {
        return (CustomRequestOptions) super.priority(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> CustomRequestOptions set(@NonNull com.bumptech.glide.load.Option<Y> option, @NonNull Y value) {
        // The value type is tied to the option's parameter Y, so a mismatched pair does not
        // compile.
        return (CustomRequestOptions) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions signature(@NonNull com.bumptech.glide.load.Key signature) {
        return (CustomRequestOptions) super.signature(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // Accepts 0 to 1 and scales the requested size, so 0.5 on a 200-pixel target decodes at
        // 100.
        return (CustomRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions skipMemoryCache(boolean flag) {
        // With true, results are neither read from nor written to the memory cache; the disk cache
        // is not affected.
        return (CustomRequestOptions) super.skipMemoryCache(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (CustomRequestOptions) super.transform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestOptions useAnimationPool(boolean flag) {
        return (CustomRequestOptions) super.useAnimationPool(flag);
    }

}
