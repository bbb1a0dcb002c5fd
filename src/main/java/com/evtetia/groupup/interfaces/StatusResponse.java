/*
 * Type codes 1 and 2 that status responses return from getType.
 */
package com.evtetia.groupup.interfaces;

public interface StatusResponse {
    int TYPE_BROADCAST_RECIPIENT = 1;
    int TYPE_POLL_RECIPIENT = 2;

    int getType();

}
