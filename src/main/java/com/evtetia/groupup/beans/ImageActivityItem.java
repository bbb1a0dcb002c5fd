/*
 * Adds fixed activity text and a settable scrim colour to the base carousel item. The url passed
 * to the superclass may be null.
 */
package com.evtetia.groupup.beans;

import android.support.annotation.Nullable;

/**
 * The first carousel tile: the GroupUp's activity text over a colour scrim, optionally on top of
 * a place photo (url).
 */
public class ImageActivityItem extends ImageCarouselItem {

    private final String activity;
    /**
     * 0 until setScrimColor is called.
     */
    private int scrimColor;

    public ImageActivityItem(@Nullable String url, String activity) {
        super(url);
        this.activity = activity;
    }

    public String getActivity() {
        return activity;
    }

    public int getScrimColor() {
        return scrimColor;
    }

    public void setScrimColor(int scrimColor) {
        this.scrimColor = scrimColor;
    }
}
