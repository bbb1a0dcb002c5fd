/*
 * Gives each way a user was found a distinct integer, from 0 for unknown up to 7, read back
 * through getValue.
 */
package com.evtetia.groupup.constants;

public enum USER_SOURCE {
    SourceUnknown(0),
    SourceAddedMutually(1),
    SourceViaProfile(2),
    SourceViaContact(3),
    SourceViaSearch(4),
    SourceViaAvailable(5),
    SourceViaFacebook(6),
    SourceViaLike(7);

    final int source;

    USER_SOURCE(int source) {
        this.source = source;
    }

    public int getValue() {
        return source;
    }
}
