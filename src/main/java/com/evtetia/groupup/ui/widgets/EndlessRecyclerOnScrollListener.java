/*
 * Triggers paging for a RecyclerView. Each scroll reads the item count, the visible child count
 * and the first visible position. The loading flag together with previousTotal allows one request
 * per growth of the list. reset() and setBottomReached let callers restart or stop paging.
 */
package com.evtetia.groupup.ui.widgets;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its last item. A load is requested once
 * per growth of the list: after onLoadMore, the next request waits until the item count has gone
 * up. Nothing is requested while the bottom is marked as reached. Every scroll is also passed on
 * to onScroll.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    /**
     * A load starts when the last visible item is this close to the end of the list.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int previousTotal = 0;
    /**
     * Starts true, so the first filled list only records its size; no page is asked for before
     * items arrive.
     */
    private boolean loading = true;
    private int currentPage = 1;
    private boolean bottomReached = false;

    /**
     * Any LinearLayoutManager works, including a GridLayoutManager.
     */
    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Forwarded before the bottom check, so onScroll still fires after paging has stopped.
        onScroll(dx, dy);

        if (bottomReached) {
            return;
        }

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // Rows removed from the list lower the mark, so the next growth is seen again.
        if (totalItemCount < previousTotal) {
            previousTotal = totalItemCount;
        }
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Example: 20 items, 8 children shown and first visible 7 give 20 - 8 = 12 <= 7 + 5, so
        // page 2 is asked for and previousTotal stays 20 until more rows appear.
        if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
            currentPage++;
            loading = true;
            // If the load brings no rows, loading stays true and no further page is asked for
            // until reset() or a larger count.
            onLoadMore(currentPage);
        }
    }

    /**
     * Called when the next page should be loaded; currentPage counts from 2 for the first extra
     * page.
     */
    public abstract void onLoadMore(int currentPage);

    /**
     * Called on every scroll with the scrolled distance. Does nothing by default.
     */
    public void onScroll(int dx, int dy) {
    }

    /**
     * Starts over as for a freshly loaded list: page 1, bottom not reached.
     */
    public void reset() {
        previousTotal = 0;
        loading = true;
        currentPage = 1;
        bottomReached = false;
    }

    public void setBottomReached(boolean bottomReached) {
        this.bottomReached = bottomReached;
    }

    public boolean isBottomReached() {
        return bottomReached;
    }
}
