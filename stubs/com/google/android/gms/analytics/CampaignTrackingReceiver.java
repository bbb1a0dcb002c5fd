/*
 * Stand-in for the Google Analytics campaign receiver (play-services-analytics is not served):
 * it only logs the install referrer it is handed.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = "CampaignTracking";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logged; the real receiver passes it to Analytics.
        Log.i(TAG, "Campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
