/*
 * Keeps the last known connectivity state and pushes it to registered listeners. onReceive
 * recomputes the state from the active network and notifies every listener. addListener notifies
 * the new listener at once, but only after a first broadcast has set the state. getConnected reads
 * the same state and reports false until then.
 */
package com.evtetia.groupup.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Receives CONNECTIVITY_ACTION (registered at runtime) and tells its listeners whether a network
 * is available. The action is sticky, so the first state arrives right after registration.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice for each broadcast.
     */
    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();
    /**
     * Null until the first broadcast has been received.
     */
    private Boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as
        // disconnected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        connected = info != null && info.isConnected();
        Timber.d("NetworkStateReceiver: connected=%b", connected);
        notifyStateToAll();
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
        notifyState(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    public boolean getConnected() {
        return connected != null && connected;
    }

    private void notifyStateToAll() {
        // Iterating a copy lets a listener add or remove listeners from its callback without a
        // ConcurrentModificationException.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            notifyState(listener);
        }
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        // A null listener can be added to the list, so it is skipped here rather than
        // dereferenced.
        if (connected == null || listener == null) {
            return;
        }
        if (connected) {
            listener.networkAvailable();
        } else {
            listener.networkUnavailable();
        }
    }
}
