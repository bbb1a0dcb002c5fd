/*
 * Declares the calls the notification drawer must handle for reloading, inserting, reading, hiding
 * and clearing notifications and for updating unread and unseen counts. It also exposes the
 * application object.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.models.Notification;

import java.util.ArrayList;

public interface NotificationDrawerView {

    void onNotificationDatChanged(ArrayList<Notification> result);

    /**
     * Unread and unseen are reported as separate counts.
     */
    void onNewNotifications(int unread, int unseen);

    void onNotificationInserted(int insertedRows);

    GroupUpApplication getGroupUpApplication();

    /**
     * Gives the position and the number of rows changed, so the view can check the count before
     * updating.
     */
    void onNotificationRead(int position, int rowsRead);

    void onNotificationHidden(int position, int rowsChanged);

    void onNotificationsCleared(int unseen);

    /**
     * A click on a notification is reported only with a user id.
     */
    interface NotificationClickListener {
        void onNotificationClicked(long userId);
    }
}
