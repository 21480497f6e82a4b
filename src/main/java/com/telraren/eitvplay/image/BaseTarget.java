/*
 * Base Glide target whose callbacks all do nothing, so a subclass overrides only the ones it
 * needs. Its only state is the request Glide attaches through setRequest and reads back through
 * getRequest to reuse or clear it.
 */
package com.telraren.eitvplay.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseTarget implements com.bumptech.glide.request.target.Target {

    private com.bumptech.glide.request.Request request;

    @Override
    public void setRequest(@Nullable com.bumptech.glide.request.Request request) {
        this.request = request;
    }

    @Nullable
    @Override
    public com.bumptech.glide.request.Request getRequest() {
        return request;
    }

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onLoadCleared(@Nullable Drawable drawable) {}

    @Override
    public void onLoadFailed(@Nullable Drawable drawable) {}

    @Override
    public void onResourceReady(@NonNull Object resource, @Nullable com.bumptech.glide.request.transition.Transition transition) {}

    @Override
    public void onLoadStarted(@Nullable Drawable drawable) {}

    /**
     * No size is ever passed to the callback here, so a subclass that loads through this target
     * has to supply one.
     */
    @Override
    public void getSize(@NonNull com.bumptech.glide.request.target.SizeReadyCallback callback) {}

    @Override
    public void removeCallback(@NonNull com.bumptech.glide.request.target.SizeReadyCallback callback) {}
}
