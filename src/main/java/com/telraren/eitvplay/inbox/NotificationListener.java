/*
 * Callbacks for a notification being opened or long-pressed, each receiving that message.
 */
package com.telraren.eitvplay.inbox;

import com.telraren.eitvplay.notification.firebase.NotificationMessage;

public interface NotificationListener {
    /**
     * Notification opened.
     */
    void onNotificationOpened(NotificationMessage note);

    /**
     * Notification long pressed.
     */
    void onNotificationLongPressed(NotificationMessage note);
}
