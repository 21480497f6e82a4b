/*
 * Glide configuration for the app. Network image fetches go through an OkHttp client built with
 * EiTVSSLSocketFactory and EiTVHostNameVerifier. The in-memory bitmap cache is capped at a fixed
 * byte size.
 */
package com.telraren.eitvplay.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.Registry;
import com.telraren.eitvcloudapi.network.security.EiTVHostNameVerifier;
import com.telraren.eitvcloudapi.network.security.EiTVSSLSocketFactory;

import okhttp3.OkHttpClient;

import java.io.InputStream;

public class EitvGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void registerComponents(@NonNull android.content.Context context, @NonNull com.bumptech.glide.Glide glide, @NonNull Registry registry) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(new EiTVSSLSocketFactory(), EiTVSSLSocketFactory.getTrustManager());
        builder.hostnameVerifier(new EiTVHostNameVerifier());
        OkHttpClient client = builder.build();
        // replace drops the default GlideUrl loaders, so every GlideUrl load uses this client,
        // including the ones ImageLoader builds with cookie headers.
        registry.replace(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(client));
    }

    @Override
    public void applyOptions(@NonNull android.content.Context context, com.bumptech.glide.GlideBuilder builder) {
        long memoryCacheSizeBytes = 1024 * 1024; // 1mb
        builder.setMemoryCache(new com.bumptech.glide.load.engine.cache.LruResourceCache(memoryCacheSizeBytes));
    }
}
