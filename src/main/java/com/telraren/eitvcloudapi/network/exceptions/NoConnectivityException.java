/*
 * Extends IOException, so it travels the same path as other network errors. getMessage ignores any
 * stored message and always returns a fixed Portuguese text.
 */
package com.telraren.eitvcloudapi.network.exceptions;

import java.io.IOException;

/**
 * Thrown by the interceptors when the device is offline, so Retrofit reports it to onFailure.
 */
public class NoConnectivityException extends IOException {

    @Override
    public String getMessage() {
        return "Sem conexão com a internet";
    }
}
