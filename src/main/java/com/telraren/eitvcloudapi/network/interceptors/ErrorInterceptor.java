package com.telraren.eitvcloudapi.network.interceptors;

import android.util.Log;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.exceptions.NoConnectivityException;

import g.Interceptor;
import g.Request;
import g.Response;

import java.io.IOException;
import java.net.SocketException;

/**
 * Retries non-200 responses up to max_attempts while online, then stores the cookies from the
 * final response.
 */
public class ErrorInterceptor implements Interceptor {
    private int max_attempts;
    private static final String TAG = "ErrorInterceptor";

    public ErrorInterceptor(int max) {
        max_attempts = max;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.f();
        Response response = null;
        try {
            // A SocketException leaves response null, which is then reported below.
            response = chain.c(request);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (response != null && response.d() != 200) {
            if (HttpRequester.isOnline()) {
                int tryCount = 0;
                // Loops while the response is unsuccessful, so a non-200 success code ends it at
                // once; with max 0 it never retries.
                while (!response.i() && tryCount < max_attempts) {
                    Log.d(TAG, "Request is not successful: " + request.h() + " - tryCount: " + tryCount);
                    tryCount++;

                    // retry the request
                    try {
                        // If a retry throws, the previous failed response is kept and the loop
                        // goes on.
                        response = chain.c(request);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        if (response != null) {
            HttpRequester.parseCookies(response.h().i());
            return response;
        } else {
            // Being offline tells a connectivity loss apart from other failures.
            if (HttpRequester.isOnline()) {
                throw new IOException("ErrorInterceptor: " + "(response == null)");
            } else {
                throw new NoConnectivityException();
            }

        }
    }
}
