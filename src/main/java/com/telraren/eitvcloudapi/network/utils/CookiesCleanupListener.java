/*
 * Callback interface with a single event for the session ending.
 */
package com.telraren.eitvcloudapi.network.utils;

/**
 * Told when the server clears the remember token, i.e. the session ended.
 */
public interface CookiesCleanupListener {
    void onCookiesCleanup();
}
