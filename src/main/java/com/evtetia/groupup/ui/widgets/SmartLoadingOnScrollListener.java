/*
 * Each time scrolling settles to idle, scans the laid-out children for the one whose middle is
 * closest to half the list's height and passes its adapter position to the registered listener.
 * Nothing is sent without a listener, without children or without a valid position.
 */
package com.evtetia.groupup.ui.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Scroll listener for the feed. When scrolling settles it finds the card nearest the vertical
 * centre of the list and tells the {@link OnViewCenteredListener} it was given that card's adapter
 * position, so only the card in focus plays its media.
 */
public class SmartLoadingOnScrollListener extends RecyclerView.OnScrollListener {

    private OnViewCenteredListener onViewCenteredListener;

    public interface OnViewCenteredListener {
        void onViewCentered(int positionCentered);
    }

    public void setOnViewCenteredListener(OnViewCenteredListener onViewCenteredListener) {
        this.onViewCenteredListener = onViewCenteredListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Only idle counts, so dragging and flinging never report a card.
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        if (onViewCenteredListener == null) {
            return;
        }

        int center = recyclerView.getHeight() / 2;
        View centeredChild = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
            View child = recyclerView.getChildAt(i);
            int childCenter = (child.getTop() + child.getBottom()) / 2;
            int distance = Math.abs(childCenter - center);
            // Strict less-than keeps the earlier child on a tie; e.g. with centre 500, children
            // centred at 450 and 550 both lie 50 away and the first wins.
            if (distance < bestDistance) {
                bestDistance = distance;
                centeredChild = child;
            }
        }
        if (centeredChild == null) {
            return;
        }

        int position = recyclerView.getChildAdapterPosition(centeredChild);
        // A child whose position the adapter can't resolve yields NO_POSITION, and nothing is
        // sent.
        if (position != RecyclerView.NO_POSITION) {
            onViewCenteredListener.onViewCentered(position);
        }
    }
}
