/*
 * Notification subtype that adds the event's id to the common fields held by NotificationMessage.
 */
package com.telraren.eitvplay.notification.firebase;

/**
 * Tells the user a live event has started.
 */
public class EventNotificationMessage extends NotificationMessage {

    private String eventId;

    /**
     * eventId comes right after notificationId, before type, unlike the achievement message.
     */
    public EventNotificationMessage(String notificationId, String eventId, String type, String body, long sentTime, boolean notificationWasRead) {
        super(notificationId, type, body, sentTime, notificationWasRead);
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }
}
