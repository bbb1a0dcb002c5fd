/*
 * Picks one of six fixed opaque colours for a tag in rotation, and declares a callback for
 * overflow item clicks.
 */
package com.evtetia.groupup.utils;

import android.view.View;

public class BroadcastAdaptersUtils {

    public final static int[] activityColors = new int[]{
            0xFF2D8EF6,
            0xFFD13BB0,
            0xFF37B2CD,
            0xFFF85B01,
            0xFF9543DA,
            0xFF41B048};

    /**
     * The index is tag mod 6: tag 14 gives 14 − 2 × 6 = 2. A negative tag yields a negative index.
     */
    public static int getTintColor(long tag) {
        double flooredColor = (double) (tag / 6);
        int colorPosition = (int) tag - (((int) Math.floor(flooredColor)) * 6);
        return activityColors[colorPosition];
    }

    public interface OnOverflowItemClickedListener {
        void onOverflowItemClicked(int position, View item, long id, boolean approved);
    }
}
