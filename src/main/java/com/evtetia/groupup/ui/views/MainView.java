/*
 * Declares what the main activity must do: start push registration, location and geofence
 * services, gates and onboarding, and hold the callback interfaces its feeds use. Through
 * NotificationDrawerView it also takes the calls for the notification drawer.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.views.base.BaseActivityView;

public interface MainView extends BaseActivityView, NotificationDrawerView {

    void initializeGCM();

    void notifyFeeds(boolean isFinished);

    void notifyComentsChanged(long statusId, boolean showCount);

    /**
     * Each of the three setters stores a callback from GroupUpMain, so feed screens can be
     * notified later through notifyFeeds and notifyComentsChanged.
     */
    void setFriendFeedInterface(GroupUpMain.FriendsFeedInterface feedInterface);

    void setHistoryFeedInterface(GroupUpMain.HistoryFeedInterface feedInterface);

    void setFriendsCommentsInterface(GroupUpMain.CommentsInterface feedInterface);

    void initializeLocation();

    void setUpComponent();

    void setLocationService();

    void startLocationService();

    void storeRegistrationId(String s);

    void setUpGeofence();

    void showVersionGate();

    void showOnboardingTour();

    void showToast(String message);

    void stopLocationService();

    void checkForContacts();

    /**
     * Declared again so that one method meets both BaseActivityView and NotificationDrawerView.
     */
    @Override
    GroupUpApplication getGroupUpApplication();
}
