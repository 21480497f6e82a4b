/*
 * Adds a fixed session cookie and a no-cache directive to each outgoing request.
 */
package com.telraren.eitvcloudapi.network.interceptors;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class CookieInterceptor implements Interceptor {
    private volatile String cookie = "";

    public CookieInterceptor(String sessionCookie) {
        super();
        cookie = sessionCookie;
        // A null cookie becomes an empty string, so the header is still sent, with an empty value.
        if (cookie == null) {
            cookie = "";
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request.Builder ongoing = chain.request().newBuilder();
        // addHeader appends, so a Cookie header already on the request stays and this one is added
        // beside it.
        ongoing.addHeader("Cookie", cookie);
        ongoing.addHeader("Cache-Control", "no-cache");
        return chain.proceed(ongoing.build());
    }
}
