/*
 * Type codes 0 to 2 that history entries return from getType.
 */
package com.evtetia.groupup.interfaces;

public interface HistoryItem {
    int TYPE_HEADER = 0;
    int TYPE_BROADCAST = 1;
    int TYPE_FOOTER = 2;

    int getType();
}
