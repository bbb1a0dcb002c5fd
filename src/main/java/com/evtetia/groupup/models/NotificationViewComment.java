/*
 * Adds no fields or behavior to Notification; only its type differs.
 */
package com.evtetia.groupup.models;

public class NotificationViewComment extends Notification {
    public NotificationViewComment(long notificationId, String userId, long statusId, String action, String message,
                                   long timestamp) {
        super(notificationId, userId, statusId, action, message, timestamp);
    }
}
