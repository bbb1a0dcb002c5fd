/*
 * A serializable list row whose type checks make only isDismissableHeader true. It carries the
 * title text to show.
 */
package com.evtetia.groupup.beans;

import com.evtetia.groupup.interfaces.Item;

import java.io.Serializable;

/**
 * Header row with a dismiss button, shown under the "dismissable header" section.
 */
public class DismissableItem implements Item, Serializable {
    private String title;

    public DismissableItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Exactly one of the five type checks returns true, which is how a list tells this row apart
     * from sections and from list and grid rows.
     */
    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isSectionWithToggle() {
        return false;
    }

    @Override
    public boolean isDismissableHeader() {
        return true;
    }

    @Override
    public boolean isListview() {
        return false;
    }

    @Override
    public boolean isGridview() {
        return false;
    }
}
