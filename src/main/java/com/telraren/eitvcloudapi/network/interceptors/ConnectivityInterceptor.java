/*
 * OkHttp interceptor that refuses to send a request while HttpRequester reports the device
 * offline, and after a SocketException waits three seconds and sends the request once more while
 * its retry budget lasts.
 */
package com.telraren.eitvcloudapi.network.interceptors;

import android.util.Log;

import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.exceptions.NoConnectivityException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketException;

public class ConnectivityInterceptor implements Interceptor {
    /**
     * The budget is per instance, not per request: each retry lowers it for every later call, so
     * with 2 only the first two socket failures overall get a retry.
     */
    private int MAX_RETRIES = 0;
    private static final String TAG = "ConnectivityInterceptor";

    public ConnectivityInterceptor(int initMaxRetries) {
        MAX_RETRIES = initMaxRetries;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request original = chain.request();
        Request.Builder builder = original.newBuilder();

        if (!HttpRequester.isOnline()) {
            NoConnectivityException e = new NoConnectivityException();
            throw e;
        }
        try {
            return chain.proceed(builder.build());

        } catch (SocketException e) {
            Log.d(TAG, "ERROR: " + e.getMessage());
            try {
                if (MAX_RETRIES <= 0) {
                    throw new NoConnectivityException();
                } else {

                    Thread.sleep(3000);
                    MAX_RETRIES--;
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }

            Log.d(TAG, "Trying again...");
            return chain.proceed(builder.build());

        }

    }
}
