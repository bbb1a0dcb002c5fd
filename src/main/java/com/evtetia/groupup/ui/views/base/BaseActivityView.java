/*
 * Declares what an activity-level view must supply: a place to register Rx subscriptions, and a
 * Context.
 */
package com.evtetia.groupup.ui.views.base;

import android.content.Context;

import rx.Subscription;

public interface BaseActivityView {
    void addSubscription(Subscription subscription);

    Context getContext();
}
