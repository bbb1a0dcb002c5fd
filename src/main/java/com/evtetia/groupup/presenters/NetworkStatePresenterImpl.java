/*
 * Tracks connectivity for a view. It registers a NetworkStateReceiver for connectivity-change
 * broadcasts on resume and unregisters it in onDestroyView. The view is attached to the receiver
 * as a listener, and isConnected reads the receiver's last known state. The receiver field also
 * works as a flag: non-null means registered, which stops repeated resumes from registering twice.
 */
package com.evtetia.groupup.presenters;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evtetia.groupup.services.NetworkStateReceiver;
import com.evtetia.groupup.ui.views.NetworkStateView;

public class NetworkStatePresenterImpl implements NetworkStatePresenter {

    /**
     * Null whenever no receiver is registered.
     */
    NetworkStateReceiver networkStateReceiver;
    NetworkStateView view;

    public NetworkStatePresenterImpl(NetworkStateView view){
        this.view = view;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onActivityCreated() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode) {

    }

    @Override
    public void onResume() {
        //register the networkstate receiver here, once until onDestroyView unregisters it
        if (networkStateReceiver != null) return;
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(view);
        view.getContext().registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onOptionItemSelected(int id) {

    }

    @Override
    public void onDestroyView() {
        // we unregister the broadcast receiver if its not null

        if(networkStateReceiver != null){
            networkStateReceiver.removeListener(view);
            view.getContext().unregisterReceiver(networkStateReceiver);
            // Clearing the field lets the next onResume register a fresh receiver.
            networkStateReceiver = null;
        }
    }

    @Override
    public boolean isConnected() {
        // Reports false whenever no receiver is registered, for example before the first onResume
        // or after onDestroyView.
        return networkStateReceiver != null ? networkStateReceiver.getConnected() : false;
    }
}
