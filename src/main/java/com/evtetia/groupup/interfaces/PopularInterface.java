/*
 * Two boolean queries an entry answers about being a switch or a dismissable section.
 */
package com.evtetia.groupup.interfaces;

public interface PopularInterface {
    boolean isSwitch();
    boolean isDismissableSection();
}
