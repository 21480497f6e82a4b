/*
 * Gson serializes it to a body with the single key token.
 */
package com.telraren.eitvcloudapi.model.user;

/**
 * Body that registers the device's push token.
 */
public class UserDevice {
    public String token;

    public UserDevice(String token) {
        this.token = token;
    }
}
