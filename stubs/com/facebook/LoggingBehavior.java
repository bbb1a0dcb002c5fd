/*
 * Stand-in for the Facebook SDK's LoggingBehavior: the one switch the app turns on.
 */
package com.facebook;

/**
 * Only one of the SDK's logging behaviors exists here.
 */
public enum LoggingBehavior {
    APP_EVENTS
}
