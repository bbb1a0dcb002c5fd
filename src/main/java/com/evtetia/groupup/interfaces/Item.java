/*
 * Five boolean queries through which an entry reports which of five kinds it is.
 */
package com.evtetia.groupup.interfaces;

public interface Item {
	public boolean isSection();
    public boolean isSectionWithToggle();
    public boolean isDismissableHeader();
    public boolean isListview();
    public boolean isGridview();
}
