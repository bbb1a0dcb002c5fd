/*
 * Reads the active network from ConnectivityManager. Both public methods treat a missing service,
 * no active network, or a network that is not yet connected as offline.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity questions asked before network work.
 */
public class NetworkFunctions {

    /**
     * The type of the active connection: ConnectivityManager.TYPE_WIFI (1) on Wi-Fi,
     * TYPE_MOBILE (0) on mobile data, another TYPE_ constant for other links, or -1 when there is
     * no connection.
     */
    public static int getConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that is still connecting counts as none, so callers get -1 rather than its
        // type.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager is handled the same as having no active network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
