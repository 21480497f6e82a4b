package com.telraren.eitvplay.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.Registry;
import com.telraren.eitvcloudapi.network.security.EiTVHostNameVerifier;
import com.telraren.eitvcloudapi.network.security.EiTVSSLSocketFactory;

import g.x;

import java.io.InputStream;

public class EitvGlideModule extends com.bumptech.glide.o.a {

    @Override
    public void a(@NonNull android.content.Context context, @NonNull com.bumptech.glide.c_2 glide, @NonNull Registry registry) {
        x.b_2 builder = new x.b_2();
        builder.k(new EiTVSSLSocketFactory(), EiTVSSLSocketFactory.getTrustManager());
        builder.h(new EiTVHostNameVerifier());
        x client = builder.c();
        registry.d(com.bumptech.glide.load.n.g_2.class, InputStream.class, new com.bumptech.glide.integration.okhttp3.c_2.a(client));
    }

    @Override
    public void b(@NonNull android.content.Context context, com.bumptech.glide.d_2 builder) {
        long memoryCacheSizeBytes = 1024 * 1024; // 1mb
        builder.b(new com.bumptech.glide.load.engine.a0.g_2(memoryCacheSizeBytes));
    }
}
