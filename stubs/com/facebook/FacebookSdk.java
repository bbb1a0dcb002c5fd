/*
 * Stand-in for the Facebook SDK entry point (the SDK's servers can't be reached): there is nothing
 * to set up, so both calls are no-ops.
 */
package com.facebook;

import android.content.Context;

/**
 * Other stubs never require sdkInitialize first, unlike the SDK.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
