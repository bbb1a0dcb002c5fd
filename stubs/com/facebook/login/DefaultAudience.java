/*
 * Stand-in for the Facebook SDK's DefaultAudience: the one the app asks for.
 */
package com.facebook.login;

/**
 * The SDK's NONE, ONLY_ME and EVERYONE are absent.
 */
public enum DefaultAudience {
    FRIENDS
}
