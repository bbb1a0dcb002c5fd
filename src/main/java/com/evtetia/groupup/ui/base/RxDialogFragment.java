/*
 * Dialog fragment that collects RxJava subscriptions passed to addSubscription and unsubscribes
 * them all when its view is destroyed. The container is created in onViewCreated, so
 * addSubscription works only after the view exists.
 */
package com.evtetia.groupup.ui.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class RxDialogFragment extends DialogFragment {

    CompositeSubscription compositeSubscription;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        compositeSubscription = new CompositeSubscription();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeSubscription.unsubscribe();
    }

    public void addSubscription(Subscription s) {
        compositeSubscription.add(s);
    }

}
