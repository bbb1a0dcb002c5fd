/*
 * Single query an implementing feature answers to report whether it is enabled.
 */
package com.evtetia.groupup.features.base;

public interface Feature {

    boolean enabled();
}
