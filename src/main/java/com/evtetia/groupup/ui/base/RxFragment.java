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
        // Created in onCreate and again after each view is destroyed, so subscriptions added
        // for a recreated view stay active until that view is destroyed.
        compositeSubscription = new CompositeSubscription();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribes everything added so far, and starts a fresh container for the next view.
        compositeSubscription.unsubscribe();
        compositeSubscription = new CompositeSubscription();
    }

    public void addSubscription(Subscription s) {
        compositeSubscription.add(s);
    }

}
