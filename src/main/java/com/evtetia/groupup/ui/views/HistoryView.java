/*
 * Declares the calls a history screen must handle: profile stats, lazy loading, empty state,
 * deletions and photo uploads through MediaUploadView.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.interfaces.HistoryItem;
import com.evtetia.groupup.ui.views.base.BaseView;

import java.util.List;

public interface HistoryView extends BaseView, MediaUploadView {

    void showEndlessProgress(boolean show);

    void setProfileStats(int historyCount, int friendCount);

    void showEmptyState(boolean show);

    void setHistoryItems(List<HistoryItem> items);

    void setUpComponent();

    void setRefreshing(boolean isRefreshing);

    void resetLazyLoading();

    void showToast(String message);

    /**
     * Returns a value, so it can be asked whether the list has reached its bottom before more
     * items are loaded.
     */
    boolean isBottomReached();

    /**
     * Gives the position together with the number of rows removed.
     */
    void onGroupUpDeleted(int position, int rowsDeleted);

    void setLazyLoadingState(boolean state);

    void notifyItemChanged(int position);

    void onAddPhotoToCarousel(long statusId);

}
