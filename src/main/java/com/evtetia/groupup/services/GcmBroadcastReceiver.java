/*
 * Forwards each received push to GcmIntentService by pointing the intent's component at that
 * service in this app's package and starting it through startWakefulService.
 */
package com.evtetia.groupup.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push (c2dm RECEIVE) and hands the intent, unchanged apart from its component,
 * to GcmIntentService while holding a wake lock. GcmIntentService releases the lock with
 * completeWakefulIntent once it has handled the push.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Records RESULT_OK as the broadcast's result code, which matters when the broadcast is
        // ordered.
        setResultCode(Activity.RESULT_OK);
    }
}
