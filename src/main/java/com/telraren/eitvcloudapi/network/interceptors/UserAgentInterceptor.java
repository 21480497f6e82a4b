package com.telraren.eitvcloudapi.network.interceptors;

import g.Interceptor;
import g.Request;
import g.Response;

import java.io.IOException;

/**
 * Replaces any existing User-Agent with a fixed one.
 */
public class UserAgentInterceptor implements Interceptor {

    private String agent = "AndroidApp / com.telraren.eitvcloudapi/1.0";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request.Builder ongoing = chain.f().g();
        // d sets the header where CookieInterceptor's a adds one, so the app's agent is never
        // duplicated.
        ongoing.d("User-Agent", agent);
        return chain.c(ongoing.b());
    }
}
