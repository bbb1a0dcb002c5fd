/*
 * Passes each received broadcast on to the Google Analytics campaign receiver, then logs the
 * intent's referrer extra at error level.
 */
package com.evtetia.groupup.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import timber.log.Timber;

/**
 * Handler for Campaign Tracking Receivers.
 */
public class CustomCampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A new library receiver is made for each broadcast and given the same context and intent,
        // so it records the campaign data itself.
        CampaignTrackingReceiver receiver = new CampaignTrackingReceiver();
        receiver.onReceive(context, intent);

        Bundle bundle = intent.getExtras();

        String referrerString = bundle.getString("referrer");
        Timber.e(referrerString);
    }
}
