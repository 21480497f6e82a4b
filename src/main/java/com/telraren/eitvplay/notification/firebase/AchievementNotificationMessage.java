/*
 * Notification subtype that adds the earned achievement's id to the common fields, which
 * NotificationMessage holds.
 */
package com.telraren.eitvplay.notification.firebase;

/**
 * Tells the user an achievement was earned.
 */
public class AchievementNotificationMessage extends NotificationMessage {

    /**
     * Set only by the constructor; no setter exists.
     */
    private String achievementId;

    public AchievementNotificationMessage(String notificationId, String type, String body, String achievementId, long sentTime, boolean notificationWasRead) {
        super(notificationId, type, body, sentTime, notificationWasRead);
        this.achievementId = achievementId;
    }

    public String getAchievementId() {
        return achievementId;
    }
}
