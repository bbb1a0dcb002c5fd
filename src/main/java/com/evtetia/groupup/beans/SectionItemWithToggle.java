/*
 * Header row with a title and an on/off toggle that callers can flip through setToggle after
 * construction.
 */
package com.evtetia.groupup.beans;

import com.evtetia.groupup.interfaces.Item;

import java.io.Serializable;

public class SectionItemWithToggle implements Item, Serializable {
    private String title;
    private boolean toggle;

    public SectionItemWithToggle(String title, boolean toggle){
        this.title = title;
        this.toggle = toggle;
    }

    public String getTitle(){
        return title;
    }
    public boolean getToggle(){
        return toggle;
    }
    public void setToggle(boolean toggle){
        this.toggle = toggle;
    }

    /**
     * Returns false so code checking isSection does not treat this as a plain header;
     * isSectionWithToggle is the flag that identifies it.
     */
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isSectionWithToggle() {
        return true;
    }

    @Override
    public boolean isListview() {
        return false;
    }

    @Override
    public boolean isDismissableHeader() {
        return false;
    }

    @Override
    public boolean isGridview() {
        return false;
    }
}
