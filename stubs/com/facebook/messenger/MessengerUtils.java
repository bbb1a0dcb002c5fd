/*
 * Stand-in for the Facebook Messenger SDK's MessengerUtils (the Messenger app and its service are
 * not here): a share is recorded and logged instead of being handed to Messenger.
 */
package com.facebook.messenger;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MessengerUtils {

    private static final String TAG = "MessengerUtils";

    private static final List<ShareToMessengerParams> shared = new ArrayList<>();

    /**
     * Ignores activity and requestCode, so no activity result ever comes back for the share.
     */
    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        synchronized (shared) {
            shared.add(params);
        }
        Log.d(TAG, "Share to Messenger: " + params.uri + " (" + params.mimeType + ")");
    }

    /**
     * What has been shared so far, oldest first.
     */
    public static List<ShareToMessengerParams> getShared() {
        synchronized (shared) {
            return new ArrayList<>(shared);
        }
    }
}
