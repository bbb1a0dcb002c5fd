/*
 * Pairs two invite-screen options with integer codes, -1 and 0, read back through getValue.
 */
package com.evtetia.groupup.constants;

public enum INVITE_SETTINGS {
    SkipScreen(-1),
    ShowButNotMandatory(0);

    final int number;

    INVITE_SETTINGS(int number) {
        this.number = number;
    }

    public int getValue() {
        return number;
    }
}
