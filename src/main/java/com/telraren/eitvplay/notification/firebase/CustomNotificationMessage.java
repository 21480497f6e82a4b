/*
 * Notification subtype with no fields of its own; every argument is passed straight to
 * NotificationMessage.
 */
package com.telraren.eitvplay.notification.firebase;

/**
 * A free-text notification sent from the portal.
 */
public class CustomNotificationMessage extends NotificationMessage {

    public CustomNotificationMessage(String notificationId, String type, String body, long sentTime, boolean notificationWasRead) {
        super(notificationId, type, body, sentTime, notificationWasRead);
    }
}
