/*
 * Glide request builder subtype that overrides the fluent option methods only to narrow their
 * return type, so a chain started from CustomRequestManager stays a CustomRequestBuilder to the
 * end. It adds no state. Every method defers to RequestBuilder and returns either this or the
 * result cast back. Instances are created by CustomRequestManager.as, which is why the constructor
 * is package-private.
 */
package com.telraren.eitvplay.image;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public class CustomRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    CustomRequestBuilder(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> addListener(@Nullable com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        // Listeners accumulate, so calling this again adds another listener rather than replacing
        // the first. The builder itself is returned so the chain keeps this subclass type.
        super.addListener(listener);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this builder's options. The cast holds because the call
        // returns this builder or a clone of it, and a clone keeps the runtime class.
        return (CustomRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @NonNull
    @Override
    public CustomRequestBuilder<TranscodeType> circleCrop() {
        return (CustomRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        // Returns an independent copy, so a shared builder can be varied without changing other
        // chains. Object.clone keeps the subclass, so the cast cannot fail.
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestBuilder<TranscodeType> decode(@NonNull Class<?> clazz) {
        return (CustomRequestBuilder<TranscodeType>) super.decode(clazz);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @NonNull
    @Override
    @CheckResult
    public CustomRequestBuilder<TranscodeType> load(@Nullable Object model) {
        // Sets the model to load; calling load again replaces the previous model instead of adding
        // a second one.
        super.load(model);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> load(@Nullable String newModel) {
        // The String overload is more specific, so a URL string resolves here instead of through
        // load(Object), and the return type stays narrowed.
        super.load(newModel);
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> optionalCenterInside() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> optionalFitCenter() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> override(int width, int height) {
        // Fixes the decode size in pixels instead of letting Glide measure the target.
        return (CustomRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> priority(@NonNull com.bumptech.glide.Priority priority) {
        return (CustomRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public <Y> CustomRequestBuilder<TranscodeType> set(@NonNull com.bumptech.glide.load.Option<Y> option, @NonNull Y value) {
        // The value type is tied to the option's parameter Y, so a mismatched pair does not
        // compile.
        return (CustomRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key signature) {
        return (CustomRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // Values run from 0 to 1 and scale the target size, so 0.5 on a 200-pixel target loads at
        // 100.
        return (CustomRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        return (CustomRequestBuilder<TranscodeType>) super.skipMemoryCache(flag);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        // Applies a bitmap transformation; a later transform call replaces an earlier one rather
        // than stacking with it.
        return (CustomRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public CustomRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        return (CustomRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }

}
