/*
 * Notification that also carries a blastId, passed as the last constructor argument after the base
 * fields.
 */
package com.evtetia.groupup.models;

public class NotificationCreateStatus extends Notification {
    long blastId;
    public NotificationCreateStatus(long notificationId, String userId, long statusId, String action, String message,
                                    long timestamp, long blastId) {
        super(notificationId, userId, statusId, action, message, timestamp);
        this.blastId = blastId;
    }

    public long getBlastId() {
        return blastId;
    }
}
