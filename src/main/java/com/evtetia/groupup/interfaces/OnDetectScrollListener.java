/*
 * Callback pair that gets separate notice of upward and downward scrolling.
 */
package com.evtetia.groupup.interfaces;

public interface OnDetectScrollListener {
    void onUpScrolling();
    void onDownScrolling();
}
