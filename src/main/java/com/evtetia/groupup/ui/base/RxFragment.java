package com.evtetia.groupup.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * A helper that unsubscribes subscriptions implicitly during onDestroyView
 */

public class RxFragment extends Fragment {

    CompositeSubscription compositeSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Created once in onCreate and not after a view is destroyed, so after the first
        // onDestroyView, subscriptions added for a recreated view are unsubscribed at once.
        compositeSubscription = new CompositeSubscription();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribes everything added so far, and the container stays unsubscribed from this
        // point on.
        compositeSubscription.unsubscribe();
    }

    public void addSubscription(Subscription s) {
        compositeSubscription.add(s);
    }

}
