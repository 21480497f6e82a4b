package com.telraren.eitvcloudapi.network.interceptors;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Replaces any existing User-Agent with a fixed one.
 */
public class UserAgentInterceptor implements Interceptor {

    private String agent = "AndroidApp / com.telraren.eitvcloudapi/1.0";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request.Builder ongoing = chain.request().newBuilder();
        // header() sets the header where CookieInterceptor's addHeader() adds one, so the app's agent is never
        // duplicated.
        ongoing.header("User-Agent", agent);
        return chain.proceed(ongoing.build());
    }
}
