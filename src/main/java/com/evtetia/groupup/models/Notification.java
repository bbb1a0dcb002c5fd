/*
 * Base record for an in-app notification. Its ids, action string, message text and timestamp are
 * fixed at construction, and the read flag is its only mutable state. Subclasses add fields for
 * particular actions.
 */
package com.evtetia.groupup.models;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Notification {
    /**
     * SOURCE retention means this annotation exists only for lint checks on action strings;
     * nothing enforces it at runtime, and the action field itself is a plain String.
     */
    @StringDef({ACTION_CREATE_STATUS, ACTION_VIEW_COMMENT, ACTION_VIEW_MENTION, ACTION_VIEW_MESSAGE,
            ACTION_VIEW_PROFILE, ACTION_VIEW_STATUS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationActions {}
    public static final String ACTION_CREATE_STATUS = "create_broadcast";
    public static final String ACTION_VIEW_COMMENT = "view_comment_thread";
    public static final String ACTION_VIEW_MENTION = "view_mention";
    public static final String ACTION_VIEW_MESSAGE = "view_message";
    public static final String ACTION_VIEW_PROFILE = "view_profile";
    public static final String ACTION_VIEW_STATUS = "view_status";

    long notificationId;
    long statusId;
    String userId;
    String action;
    String message;
    long timestamp;
    boolean isRead = false;

    /**
     * The parameter order puts userId before statusId, the reverse of the field order, so callers
     * must pass them in that order.
     */
    public Notification(long notificationId, String userId, long statusId, String action, String message,
                        long timestamp) {
        this.notificationId = notificationId;
        this.statusId = statusId;
        this.userId = userId;
        this.action = action;
        this.message = message;
        this.timestamp = timestamp;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public String getUserId() {
        return userId;
    }

    public long getStatusId() {
        return statusId;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isRead() {
        return isRead;
    }
}
