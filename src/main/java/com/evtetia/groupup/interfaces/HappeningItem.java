/*
 * Two boolean queries classifying an entry as a footer or a broadcast alert.
 */
package com.evtetia.groupup.interfaces;

public interface HappeningItem {
    boolean isFooter();
    boolean isBroadcastAlert();
}
