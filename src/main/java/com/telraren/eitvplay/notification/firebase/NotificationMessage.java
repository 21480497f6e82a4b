/*
 * Serializable model of a push notification, with two factories: one reads an intent extras Bundle
 * and one reads a Firebase RemoteMessage. Both look at a "type" string. An exact match picks the
 * custom, achievement or event-start subclass. A type that merely contains "channel" builds a
 * ChannelUpdateMessage, and this replaces whatever the exact match chose. Both factories create
 * messages unread, and notificationWasRead is the only field with a setter. Being Serializable
 * lets a message ride in an intent extra, and the job service also stores it as Gson JSON.
 */
package com.telraren.eitvplay.notification.firebase;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.io.Serializable;
import java.util.Map;
import java.util.StringTokenizer;

public class NotificationMessage implements Serializable {

    /**
     * Wire values of the "type" field. TYPE_CHANNEL_UPDATE is matched as a substring, not as an
     * exact value.
     */
    public static final String TYPE_EVENT_START = "event.start";
    public static final String TYPE_ACHIEVEMENT = "achievement";
    public static final String TYPE_CUSTOM_NOTIFICATION = "notification";
    public static final String TYPE_CHANNEL_UPDATE = "channel";

    private static final String TAG = "NotificationMsg";

    private String notificationId;
    private String type;
    private String body;
    private long sentTime;
    /**
     * Starts false from both factories; only setNotificationWasRead changes it.
     */
    private boolean notificationWasRead;

    public NotificationMessage(String notificationId, String type, String body, long sentTime, boolean notificationWasRead) {
        this.notificationId = notificationId;
        this.type = type;
        this.body = body;
        this.sentTime = sentTime;
        this.notificationWasRead = notificationWasRead;
    }

    public String getBody() {
        return body;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public long getSentTime() {
        return sentTime;
    }


    public String getType() {
        return type;
    }

    /**
     * Checks the runtime class, so a subclass of CustomNotificationMessage also counts as custom.
     */
    public boolean isCustomNotification() {
        return this instanceof CustomNotificationMessage;
    }

    /**
     * Returns null for a null bundle, a missing type or body, or a type that matches no case. The
     * keys it reads are the extras that RemoteMessage.toIntent produces.
     */
    public static NotificationMessage parseBundle(Bundle bundle) {
        NotificationMessage notificationMessage = null;
        if (bundle != null) {
            Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            String type = bundle.getString("type");
            String messageBody = bundle.getString("gcm.notification.body");
            // Bundle.getLong returns 0 when the key is absent, so a missing time gives a sent time
            // of 0 rather than a failure.
            long sentTime = bundle.getLong("google.sent_time");
            String notification_id = bundle.getString("notification_id");

            Log.d(TAG, "type: " + type);
            Log.d(TAG, "body: " + messageBody);
            Log.d(TAG, "sentTime: " + sentTime);
            Log.d(TAG, "not_id: " + notification_id);
            Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

            // This path requires a body, while parseRemoteMessage requires only the type. This
            // check also keeps the switch below from throwing on a null type.
            if (type == null || messageBody == null) {
                return null;
            }

            switch (type) {
                case TYPE_CUSTOM_NOTIFICATION:
                    Log.d(TAG, "notification: TYPE_CUSTOM_NOTIFICATION");
                    notificationMessage = new CustomNotificationMessage(
                            notification_id, type, messageBody, sentTime, false);
                    break;
                case TYPE_ACHIEVEMENT:
                    Log.d(TAG, "notification: TYPE_ACHIEVEMENT");
                    String achievementId = bundle.getString("achievement_id");
                    notificationMessage = new AchievementNotificationMessage(
                            notification_id, type, messageBody, achievementId, sentTime, false);
                    break;
                case TYPE_EVENT_START:
                    Log.d(TAG, "notification: TYPE_EVENT_START");
                    String eventId = bundle.getString("event_id");
                    // EventNotificationMessage takes eventId before type, whereas
                    // AchievementNotificationMessage takes its id after the body; keep each
                    // argument order as written.
                    notificationMessage = new EventNotificationMessage(
                            notification_id, eventId, type, messageBody, sentTime, false);
                    break;
            }
            // Checked after the switch with contains, so any type holding "channel" overrides the
            // switch result. "channel.add" becomes updateType "add"; a type with no dot, such as
            // "channel", gets a null updateType.
            if (type.contains(TYPE_CHANNEL_UPDATE)) {
                Log.d(TAG, "notification: TYPE_CHANNEL_UPDATE");
                StringTokenizer st = new StringTokenizer(type, ".");
                // This nextToken cannot throw, because a type containing "channel" has at least
                // one token that is not a dot. The first token is thrown away whatever it is. For
                // example, "x.channel.add" gives updateType "channel", not "add".
                st.nextToken();
                String updateType = st.hasMoreTokens() ? st.nextToken() : null;
                String channelId = bundle.getString("channel_id");
                String id = bundle.getString("id");
                notificationMessage = new ChannelUpdateMessage(
                        notification_id, channelId, id, type, updateType, messageBody, sentTime, false);
            }

            // Only logged; the caller gets null and must handle it.
            if (notificationMessage == null) {
                Log.d(TAG, "notification: Unknown notification!!");
            }
        }
        return notificationMessage;
    }

    /**
     * Returns null for a null message, one with no notification payload, or a missing "type". The
     * body comes from the notification payload and may be null here.
     */
    public static NotificationMessage parseRemoteMessage(RemoteMessage remoteMessage) {
        NotificationMessage notificationMessage = null;
        if (remoteMessage != null) {
            Map<String, String> data = remoteMessage.getData();
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            if (notification == null) {
                return null;
            }

            String type = data.get("type");
            String notification_id = data.get("notification_id");
            String messageBody = notification.getBody();
            // Unlike parseBundle, the time comes from the message object itself rather than a
            // "google.sent_time" extra.
            long sentTime = remoteMessage.getSentTime();
            Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            Log.d(TAG, "type: " + type);
            Log.d(TAG, "body: " + messageBody);
            Log.d(TAG, "sentTime: " + sentTime);
            Log.d(TAG, "not_id: " + notification_id);
            Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

            // Stops here so the switch below never sees a null string.
            if (type == null) {
                return null;
            }

            switch (type) {
                case TYPE_CUSTOM_NOTIFICATION:
                    notificationMessage = new CustomNotificationMessage(
                            notification_id, type, messageBody, sentTime, false);
                    break;
                case TYPE_ACHIEVEMENT:
                    String achievementId = data.get("achievement_id");
                    notificationMessage = new AchievementNotificationMessage(
                            notification_id, type, messageBody, achievementId, sentTime, false);
                    break;
                case TYPE_EVENT_START:
                    String eventId = data.get("event_id");
                    notificationMessage = new EventNotificationMessage(
                            notification_id, eventId, type, messageBody, sentTime, false);
                    break;
            }
            // The same override and tokenizing rule as in parseBundle: a type with no dot after
            // "channel" gets a null updateType.
            if (type.contains(TYPE_CHANNEL_UPDATE)) {
                Log.d(TAG, "notification: TYPE_CHANNEL_UPDATE");
                StringTokenizer st = new StringTokenizer(type, ".");
                st.nextToken();
                String updateType = st.hasMoreTokens() ? st.nextToken() : null;
                String channelId = data.get("channel_id");
                String id = data.get("id");
                notificationMessage = new ChannelUpdateMessage(
                        notification_id, channelId, id, type, updateType, messageBody, sentTime, false);
            }
        }
        return notificationMessage;
    }


    /**
     * Stays false from both factories unless setNotificationWasRead changes it.
     */
    public boolean notificationWasRead() {
        return notificationWasRead;
    }

    public void setNotificationWasRead(boolean notificationWasRead) {
        this.notificationWasRead = notificationWasRead;
    }
}
