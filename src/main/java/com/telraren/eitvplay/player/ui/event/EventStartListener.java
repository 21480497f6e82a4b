/*
 * Callback for being told that an awaited event has started.
 */
package com.telraren.eitvplay.player.ui.event;

public interface EventStartListener {
    void onEventStarted();
}
