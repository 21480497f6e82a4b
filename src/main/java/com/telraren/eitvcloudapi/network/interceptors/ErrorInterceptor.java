package com.telraren.eitvcloudapi.network.interceptors;

import android.util.Log;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.exceptions.NoConnectivityException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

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
        Request request = chain.request();
        Response response = null;
        try {
            // A SocketException leaves response null, which is then reported below.
            response = chain.proceed(request);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (response != null && response.code() != 200) {
            if (HttpRequester.isOnline()) {
                int tryCount = 0;
                // Loops while the response is missing or unsuccessful, so a non-200 success code
                // ends it at once; with max 0 it never retries.
                while ((response == null || !response.isSuccessful()) && tryCount < max_attempts) {
                    Log.d(TAG, "Request is not successful: " + request.url() + " - tryCount: " + tryCount);
                    tryCount++;

                    // retry the request; OkHttp sends no new request while the previous response
                    // is open, so it is closed first
                    if (response != null) {
                        response.close();
                    }
                    try {
                        // If a retry throws, the response is cleared and the loop goes on.
                        response = chain.proceed(request);
                    } catch (SocketException e) {
                        response = null;
                        e.printStackTrace();
                    }

                }
            }
        }

        if (response != null) {
            HttpRequester.parseCookies(response.headers().toMultimap());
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
