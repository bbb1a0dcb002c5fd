/*
 * Declares the calls a feed screen must handle: refreshing, likes, deleting statuses, changes at
 * single positions and photo uploads through MediaUploadView.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.interfaces.HappeningItem;
import com.evtetia.groupup.ui.views.base.BaseView;

import java.util.HashMap;
import java.util.List;

import rx.Subscription;

public interface HappeningView extends BaseView, MediaUploadView {

    void setUpComponent();

    void setRefreshing(boolean show);

    /**
     * Passes the items together with a comment cache keyed by status id, the connectivity state,
     * and whether refreshing should continue.
     */
    void onFeedRefreshed(List<HappeningItem> happeningItems, HashMap<Long, Integer> commentCache, boolean isConnected, boolean setRefreshing);

    void likeButtonClicked(long statusId);

    void notifyItemChanged(int position);

    /**
     * Gives both the removed position and the remaining size, so the view can update the range
     * after the removal.
     */
    void notifyItemRemoved(int removedPosition, int currentSize);

    void addSubscription(Subscription subscription);

    void onStatusDeleted(String statusId);

    void onAddPhotoToCarousel(long statusId);

    void onCommentsRefreshed();

}
