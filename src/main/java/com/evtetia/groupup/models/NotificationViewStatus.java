/*
 * Notification with an action-button flag, a poll flag and a type string that lint limits to the
 * three PollType constants; only the poll flag has a getter.
 */
package com.evtetia.groupup.models;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationViewStatus extends Notification {
    @StringDef({TYPE_LIKE_OTHER, TYPE_LIKE_OWN, TYPE_NEW_POLL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PollType {}
    public static final String TYPE_LIKE_OTHER = "like_other";
    public static final String TYPE_LIKE_OWN = "like_own";
    public static final String TYPE_NEW_POLL = "new_poll";

    boolean actionButton;
    boolean isPoll;
    String type;

    public NotificationViewStatus(long notificationId, String userId, long statusId, String action, String message,
                                  long timestamp, boolean actionButton, boolean isPoll, @PollType String type) {
        super(notificationId, userId, statusId, action, message, timestamp);
        this.actionButton = actionButton;
        this.isPoll = isPoll;
        this.type = type;
    }

    public boolean isPoll() {
        return isPoll;
    }
}
