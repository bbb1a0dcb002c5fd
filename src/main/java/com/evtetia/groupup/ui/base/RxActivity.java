/*
 * Lets activities and the tasks that hold them register Rx subscriptions. All of them end together
 * when the activity is destroyed.
 */
package com.evtetia.groupup.ui.base;

import android.support.v7.app.AppCompatActivity;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * An AppCompatActivity that unsubscribes the subscriptions added to it when it is destroyed.
 */
public class RxActivity extends AppCompatActivity {

    /**
     * Created with the activity, so tasks holding the activity can add subscriptions at any time.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy. With RxJava, a subscription added to an unsubscribed
        // CompositeSubscription is unsubscribed at once.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }

    public void addSubscription(Subscription s) {
        compositeSubscription.add(s);
    }
}
