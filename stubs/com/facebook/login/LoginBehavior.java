/*
 * Stand-in for the Facebook SDK's LoginBehavior: the one the app asks for.
 */
package com.facebook.login;

/**
 * The SDK's other behaviors, such as WEB_ONLY, are absent.
 */
public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
