/*
 * Gives the three suggestion kinds, place, user and everyone, the integer codes 1 to 3.
 */
package com.evtetia.groupup.constants;

public enum SuggestionEnum {
    PLACE(1),USER(2),EVERYONE(3);

    final int type;

    SuggestionEnum(int type) {
        this.type = type;
    }

    public int getValue() {
        return type;
    }
}
