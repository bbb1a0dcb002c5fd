/*
 * Hosts the detail fragment in discover_detail_fragment_container and treats the Up button as
 * finishing the screen. Any other menu item goes to the superclass.
 */
package com.evtetia.groupup.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.ui.fragments.DiscoverDetailActivityFragment;

/**
 * Shows one broadcast status in a DiscoverDetailActivityFragment. The fragment reads status_id and
 * notification_id from this activity's intent itself and sets its own Toolbar as the action bar,
 * so this screen only hosts it. A like is reported back through the fragment's setResult
 * (request code 133 at the callers).
 */
public class DiscoverDetailActivity extends RxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain discover_detail_fragment_container before the transaction below
        // runs.
        setContentView(R.layout.activity_discover_detail);

        // After recreation the fragment manager restores the fragment on its own.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.discover_detail_fragment_container, new DiscoverDetailActivityFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the framework gives the Up/home button; returning true marks
        // the event as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish keeps any result the fragment has set.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
