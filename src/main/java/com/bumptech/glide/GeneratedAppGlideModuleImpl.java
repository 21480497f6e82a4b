/*
 * Plugs EitvGlideModule into Glide. Each configuration hook Glide calls is passed straight to the
 * one module instance held here, so its options, components and manifest-parsing choice apply
 * unchanged. No library modules are excluded, and every request manager Glide builds is a
 * CustomRequestManager made through a constructor reference.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.telraren.eitvplay.image.CustomRequestManager;
import com.telraren.eitvplay.image.EitvGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide's annotation processor would generate for EitvGlideModule; Glide finds it by name.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final EitvGlideModule appGlideModule = new EitvGlideModule();

    /**
     * The context argument is ignored; the wrapped module is already created when the field is
     * initialised.
     */
    public GeneratedAppGlideModuleImpl(Context context) {}

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Glide calls this factory for each request manager it builds, so the constructor
        // reference must match the factory's build parameters.
        return CustomRequestManager::new;
    }
}
