/*
 * Reports scroll direction through one internal scroll listener installed in the constructor. That
 * listener compares each first visible row and its top edge with the previous call. The overridden
 * setOnScrollListener only stores the caller's listener. The internal listener forwards to it
 * after direction detection, so both see every event.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.evtetia.groupup.interfaces.OnDetectScrollListener;

/**
 * ExpandableListView that reports the direction of each scroll to an
 * {@link OnDetectScrollListener}: up when the list moves back toward its first row, down when it
 * moves toward its last. A listener given to setOnScrollListener still receives every call.
 */
public class SmartExpandableListView extends ExpandableListView {
    private OnDetectScrollListener onDetectScrollListener;
    private OnScrollListener onScrollListener;
    /**
     * Position and top edge from the last detection call; both start at 0, so a first call at row
     * 0 with top 0 reports nothing.
     */
    private int oldFirstVisibleItem = 0;
    private int oldTop = 0;

    public SmartExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calling the base method directly is what actually registers this listener with
        // AbsListView.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onDetectScrollListener != null) {
                    detectScroll(firstVisibleItem);
                }
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener) {
        this.onDetectScrollListener = onDetectScrollListener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.onScrollListener = l;
    }

    /**
     * Compares the first visible row and its top edge with the previous call. The same row
     * moving down (larger top), or an earlier first row, means scrolling up.
     */
    private void detectScroll(int firstVisibleItem) {
        View firstChild = getChildAt(0);
        // An empty list has no child; top is then taken as 0.
        int top = firstChild == null ? 0 : firstChild.getTop();

        if (firstVisibleItem == oldFirstVisibleItem) {
            if (top > oldTop) {
                onDetectScrollListener.onUpScrolling();
            } else if (top < oldTop) {
                // Example: row 3 stays first while its top goes from -20 to -50, so the content
                // moved toward the end and down is reported.
                onDetectScrollListener.onDownScrolling();
            }
        } else if (firstVisibleItem < oldFirstVisibleItem) {
            onDetectScrollListener.onUpScrolling();
        } else {
            onDetectScrollListener.onDownScrolling();
        }

        oldTop = top;
        oldFirstVisibleItem = firstVisibleItem;
    }
}
