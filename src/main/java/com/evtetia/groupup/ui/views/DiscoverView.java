/*
 * Declares the calls a discover feed screen must handle: endless-scroll progress, bottom-of-list
 * state, tab reselection, a new-content badge, likes by position and replacing the item list.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.beans.DiscoverItem;
import com.evtetia.groupup.ui.views.base.BaseView;

import java.util.ArrayList;

public interface DiscoverView extends BaseView {

    void setUpComponent();

    void showEndlessProgress(boolean show);

    /**
     * Records whether the list has reached its end, which affects paging for more items.
     */
    void markDiscoverBottomReached(boolean atBottom);

    void onTabSelected(boolean isReselected);

    void showNewContentBadge(boolean show);

    void onStatusLiked(int position);

    void setDiscoverData(ArrayList<DiscoverItem> discoverItems);
}
