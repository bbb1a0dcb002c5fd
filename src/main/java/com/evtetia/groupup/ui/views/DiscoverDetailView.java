/*
 * Declares what a single discover entry's detail screen must handle: setting up the thread,
 * loading its status, errors and a successful like.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.beans.BroadcastAlertItem;
import com.evtetia.groupup.ui.views.base.BaseView;

public interface DiscoverDetailView extends BaseView {

    void setUpComponent(long threadId, String threadName, boolean isMember, boolean isCreatedBySelf);

    void showErrorToast();

    void onStatusLoaded(BroadcastAlertItem broadcastAlertItem);

    void onLikeSuccess();
}
