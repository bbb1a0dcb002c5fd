/*
 * Declares the discover screen's presenter contract: hearting and marking items liked, paging more
 * items, tab selection and pull-to-refresh.
 */
package com.evtetia.groupup.presenters;

import com.evtetia.groupup.beans.DiscoverItem;
import com.evtetia.groupup.presenters.base.BasePresenter;

public interface DiscoverPresenter extends BasePresenter {
    void onItemHearted(DiscoverItem item);

    void setStatusLiked(long statusId);

    void onLazyLoad();

    void onTabSelected(boolean isSelected);

    void onRefreshTriggered();
}
