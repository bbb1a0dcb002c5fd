package com.evtetia.groupup.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.ui.fragments.NewBroadcastFragment;

/**
 * Hosts NewBroadcastFragment. Started with request 100 to create a GroupUp (optionally with
 * "mLocation", "blast_id" and "notification_id"), or with request 200 and "status_id" to edit one.
 * It finishes with RESULT_OK after a send; leaving by back or up sends nothing.
 */
public class NewBroadcastActivity extends RxActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_broadcast);

        Bundle extras = getIntent().getExtras();
        long statusId = 0;
        long blastId = 0;
        long notificationId = 0;
        LatLng location = null;
        if (extras != null) {
            statusId = extras.getLong(NewBroadcastFragment.EXTRA_STATUS_ID, 0);
            blastId = extras.getLong(NewBroadcastFragment.EXTRA_BLAST_ID, 0);
            notificationId = extras.getLong(NewBroadcastFragment.EXTRA_NOTIFICATION_ID, 0);
            location = extras.getParcelable(NewBroadcastFragment.EXTRA_LOCATION);
        }

        toolbar = (Toolbar) findViewById(R.id.new_broadcast_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(statusId != 0 ? R.string.new_broadcast_edit_title : R.string.new_broadcast_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            NewBroadcastFragment fragment = NewBroadcastFragment.newInstance(statusId, blastId, notificationId, location);
            getSupportFragmentManager().beginTransaction().replace(R.id.new_broadcast_fragment_container, fragment).commit();
        }
    }

    private NewBroadcastFragment getFragment() {
        return (NewBroadcastFragment) getSupportFragmentManager().findFragmentById(R.id.new_broadcast_fragment_container);
    }

    @Override
    public void onBackPressed() {
        NewBroadcastFragment fragment = getFragment();
        if (fragment != null) {
            fragment.cancel();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super delivers the results of requests the fragment started itself (camera, gallery, GIF
        // capture); their codes carry the fragment's index in the upper 16 bits. Results of
        // requests started on this activity are handed to the fragment here.
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0) {
            Fragment fragment = getFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
