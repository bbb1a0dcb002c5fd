/*
 * Header row with a fixed title and an optional action string, which stays empty when the
 * one-argument constructor is used. Only its selection flag can change after construction, and
 * among the Item flags only isSection returns true.
 */
package com.evtetia.groupup.beans;

import com.evtetia.groupup.interfaces.Item;

import java.io.Serializable;

public class SectionItem implements Item, Serializable {
    private String title;
    private boolean isSelected = false;
    private String action = "";

    public SectionItem(String title){
        this.title = title;
    }

    public SectionItem(String title, String action){
        this.title = title;
        this.action = action;
    }

    public String getTitle(){
        return title;
    }

    public String getAction() { return action; }

    /**
     * Selection starts false and changes only through this setter.
     */
    public void setSelected(boolean value){ isSelected = value; }
    public boolean isSelected(){ return isSelected; }

    public boolean isSection() {
        return true;
    }

    @Override
    public boolean isSectionWithToggle() {
        return false;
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
