/*
 * Backs the notification drawer. onCreate fetches notifications newer than a stored timestamp,
 * saves them to the local notifications table and moves the timestamp forward. Both that fetch and
 * onResume then rebuild the in-memory list from the database and hand it to the view. Marking
 * read, hiding and clearing write the change to the database, update the same in-memory list, and
 * report the affected position and the remaining unread count. Because every path shares that one
 * list, reported positions refer to the list the view last received.
 */
package com.evtetia.groupup.presenters;

import android.database.Cursor;
import android.preference.PreferenceManager;

import com.evtetia.groupup.db.contracts.NotificationsContract;
import com.evtetia.groupup.models.Notification;
import com.evtetia.groupup.models.NotificationCreateStatus;
import com.evtetia.groupup.models.NotificationViewComment;
import com.evtetia.groupup.models.NotificationViewMention;
import com.evtetia.groupup.models.NotificationViewProfile;
import com.evtetia.groupup.models.NotificationViewStatus;
import com.evtetia.groupup.tasks.NotificationCenterTask;
import com.evtetia.groupup.ui.views.NotificationDrawerView;
import com.evtetia.groupup.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class NotificationDrawerPresenterImpl implements NotificationDrawerPresenter {

    /**
     * Shared-preferences key for the timestamp of the newest notification received; an absent
     * value reads as 0.
     */
    public static final String PREF_LAST_NOTIFICATION_TIMESTAMP = "pref_last_notification_timestamp";

    NotificationDrawerView view;
    /**
     * The same list instance is passed to the view each time, so it is cleared and refilled rather
     * than replaced.
     */
    ArrayList<Notification> notifications = new ArrayList<>();

    public NotificationDrawerPresenterImpl(NotificationDrawerView view){
        this.view = view;
    }

    @Override
    public void onFetchNotifications() {
        fetchNotifications();
    }

    private void fetchNotifications(){
        final Long lastNotifTime = PreferenceManager.getDefaultSharedPreferences(view.getGroupUpApplication()).getLong(PREF_LAST_NOTIFICATION_TIMESTAMP, 0);
        UserUtil userUtil = UserUtil.getInstance();

        // A stored 0 is sent as null, so the very first fetch carries no since-time.
        Observable<List<Notification>> notificationsRx = NotificationCenterTask.fetchNotifications(view.getGroupUpApplication(),
                lastNotifTime == 0 ? null : lastNotifTime,
                userUtil.getAuthMap(), userUtil.mToken);

        notificationsRx.observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<List<Notification>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, e.getMessage());
                }

                @Override
                public void onNext(List<Notification> notificationList) {
                    //first part, save the timestamp of the latest notification and store the new ones
                    if (!notificationList.isEmpty()) {
                        // Index 0 is taken as the newest notification, and its timestamp becomes
                        // the start point for the next fetch.
                        Notification lastNotification = notificationList.get(0);
                        PreferenceManager.getDefaultSharedPreferences(view.getGroupUpApplication())
                                        .edit()
                                        .putLong(PREF_LAST_NOTIFICATION_TIMESTAMP, lastNotification.getTimestamp())
                                        .apply();

                        NotificationsContract.addNotifications(notificationList);
                        // On the first fetch, when no timestamp was stored, everything just added
                        // is marked read so the initial backlog does not count as new.
                        if(lastNotifTime == 0)
                            NotificationsContract.markAllNotificationsRead();
                    }

                    //second part, load the notifications on view
                    notifications.clear();
                    // This runs even when nothing new arrived, so the drawer still shows what is
                    // stored locally.
                    notifications.addAll(loadNotifications());
                    view.onNotificationDatChanged(notifications);

                }
            });
    }

    /**
     * Turns every row the contract returns into a Notification, choosing the subclass by
     * gu_action; unknown actions become a plain Notification with action "view_message". It
     * reports unread and total counts to the view before returning. For example, 5 rows of which 2
     * have read_status 0 give onNewNotifications(2, 5).
     */
    private List<Notification> loadNotifications(){
        List<Notification> notifications = new ArrayList<>();

        Cursor notifCursor = NotificationsContract.fetchNotifications();
        int newCount = 0;
        int totalCount = notifCursor.getCount();

        notifCursor.moveToFirst();

        while(!notifCursor.isAfterLast()){
            Notification notif;

            long notificationId = notifCursor.getLong(notifCursor.getColumnIndex("notification_id"));
            String userId = notifCursor.getString(notifCursor.getColumnIndex("user_id"));
            long statusId = notifCursor.getLong(notifCursor.getColumnIndex("status_id"));

            String message = notifCursor.getString(notifCursor.getColumnIndex("message"));
            String guAction = notifCursor.getString(notifCursor.getColumnIndex("gu_action"));
            long timestamp = notifCursor.getLong(notifCursor.getColumnIndex("timestamp"));
            boolean isRead = notifCursor.getInt(notifCursor.getColumnIndex("read_status")) == 1;


            if(!isRead)
                newCount++;

            switch(guAction){
                case "view_status":
                    // is_poll is read only for view_status rows, just as blast_id is read only for
                    // create_broadcast.
                    boolean isPoll = notifCursor.getInt(notifCursor.getColumnIndex("is_poll")) == 1;
                    notif = new NotificationViewStatus(notificationId, userId, statusId, guAction,
                            message, timestamp, false, isPoll, "new_poll");
                    break;
                case "view_comment_thread":
                    notif = new NotificationViewComment(notificationId, userId, statusId, guAction,
                            message, timestamp);
                    break;
                case "view_profile":
                    notif = new NotificationViewProfile(notificationId, userId, statusId, guAction,
                            message, timestamp);
                    break;
                case "view_mention":
                    notif = new NotificationViewMention(notificationId, userId, statusId, guAction,
                            message, timestamp);
                    break;
                case "create_broadcast":
                    long blastId = notifCursor.getLong(notifCursor.getColumnIndex("blast_id"));
                    notif = new NotificationCreateStatus(notificationId, userId, statusId, guAction,
                            message, timestamp, blastId);
                    break;
                default:
                    notif = new Notification(notificationId, userId, statusId, "view_message",
                            message, timestamp);
                    break;
            }

            // For every kind, the read state comes from read_status, where 1 means read.
            notif.setIsRead(isRead);
            notifications.add(notif);

            notifCursor.moveToNext();
        }

        notifCursor.close();
        view.onNewNotifications(newCount, totalCount);
        return notifications;
    }

    /**
     * Reloads from the database only, without a network fetch.
     */
    @Override
    public void refreshNotificationList() {
        notifications.clear();
        notifications.addAll(loadNotifications());
        view.onNotificationDatChanged(notifications);
    }

    @Override
    public void onCreate() {
        // The network fetch happens once per creation; resumes only reload local data.
        onFetchNotifications();
    }

    @Override
    public void onActivityCreated() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode) {

    }

    @Override
    public void onResume() {
        refreshNotificationList();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        view = null;
    }

    @Override
    public void onOptionItemSelected(int id) {

    }

    @Override
    public void onDestroyView() {

    }

    /**
     * Updates the database first, then walks the in-memory list from the end to find the item and
     * count the other unread ones. For example, with [A unread, B read, C unread], marking C gives
     * position 2 and newCount 1. If the id is not in the list, position stays 0.
     */
    @Override
    public void markNotificationRead(long notificationId) {
        NotificationsContract.markNotificationRead(notificationId);

        int newCount = 0;
        int position = 0;
        for(int i=notifications.size()-1; i>=0; i--){
            Notification notif = notifications.get(i);

            if(notif.getNotificationId() == notificationId){
                position = i;
                notif.setIsRead(true);
            }else if(!notif.isRead()){
                newCount++;
            }
        }

        view.onNotificationRead(position, newCount);
    }

    @Override
    public void markNotificationHidden(long notificationId) {
        // A hidden item is also marked read in the database.
        NotificationsContract.markNotificationRead(notificationId);
        NotificationsContract.markNotificationHidden(notificationId);

        int newCount = 0;
        int position = 0;
        // Walking backwards keeps the indices of items not yet visited valid after remove(i). The
        // reported position is the index the item had before it was removed.
        for(int i=notifications.size()-1; i>=0; i--){
            Notification notif = notifications.get(i);

            if(notif.getNotificationId() == notificationId){
                position = i;
                notifications.remove(i);
            }else if(!notif.isRead()){
                newCount++;
            }
        }

        view.onNotificationHidden(position, newCount);
    }

    @Override
    public void clearAll() {
        // Removes every item from the end, marks each one read and hidden in the database, then
        // reports how many were cleared; an empty list reports 0.
        int totalItem = notifications.size();
        Notification notif;

        for(int i=totalItem-1; i>=0; i--){
            notif = notifications.remove(i);
            long notificationId = notif.getNotificationId();

            NotificationsContract.markNotificationRead(notificationId);
            NotificationsContract.markNotificationHidden(notificationId);
        }

        view.onNotificationsCleared(totalItem);

    }

}
