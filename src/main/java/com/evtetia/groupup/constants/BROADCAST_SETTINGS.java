/*
 * Maps the single broadcast setting, UserBlocked, to the integer -1 returned by getValue.
 */
package com.evtetia.groupup.constants;

public enum BROADCAST_SETTINGS {
    UserBlocked(-1);

    final int settings;

    BROADCAST_SETTINGS(int settings) {
        this.settings = settings;
    }

    public int getValue() {
        return settings;
    }
}
