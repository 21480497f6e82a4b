/*
 * Notification subtype carrying the channel and media ids of a channel change, with the common
 * fields held by NotificationMessage.
 */
package com.telraren.eitvplay.notification.firebase;

/**
 * Tells the user a channel changed; updateType is the part of the type after "channel.", such as
 * "add".
 */
public class ChannelUpdateMessage extends NotificationMessage {

    private String channelId;
    private String mediaId;
    private String updateType;

    /**
     * Argument order differs from the other notification types: both ids come before type, and
     * updateType sits between type and body.
     */
    public ChannelUpdateMessage(String notificationId, String channelId, String mediaId, String type, String updateType, String body, long sentTime, boolean notificationWasRead) {
        super(notificationId, type, body, sentTime, notificationWasRead);
        this.channelId = channelId;
        this.mediaId = mediaId;
        this.updateType = updateType;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getMediaId() {
        return mediaId;
    }
}
