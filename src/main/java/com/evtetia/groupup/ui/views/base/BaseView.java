/*
 * Declares what a view must supply: the application object, a place to register Rx subscriptions,
 * and a Context.
 */
package com.evtetia.groupup.ui.views.base;

import android.content.Context;

import com.evtetia.groupup.GroupUpApplication;

import rx.Subscription;

public interface BaseView {
    GroupUpApplication getApplication();

    void addSubscription(Subscription subscription);

    Context getContext();
}
