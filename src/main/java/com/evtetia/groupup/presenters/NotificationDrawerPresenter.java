/*
 * Contract for the notification drawer: fetching from the server, reloading the shown list, and
 * marking one or all notifications read or hidden.
 */
package com.evtetia.groupup.presenters;

import com.evtetia.groupup.presenters.base.BasePresenter;

public interface NotificationDrawerPresenter extends BasePresenter {

    void onFetchNotifications();

    void refreshNotificationList();

    void markNotificationRead(long notificationId);

    void markNotificationHidden(long notificationId);

    void clearAll();
}
