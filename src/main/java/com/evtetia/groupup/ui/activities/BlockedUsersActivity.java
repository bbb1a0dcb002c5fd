/*
 * Sets up a plain host screen whose Up button closes the activity; all content lives in the
 * fragment placed in blocked_users_fragment_container.
 */
package com.evtetia.groupup.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.ui.fragments.BlockedUsersActivityFragment;

/**
 * Hosts BlockedUsersActivityFragment, which loads and unblocks on its own. Opened from
 * MyProfileActivity; uses the theme's action bar with an Up button.
 */
public class BlockedUsersActivity extends RxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);

        // The action bar can be absent, for example under a no-action-bar theme, so the title and
        // Up are set only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.blocked_users_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Runs only on a fresh start; after recreation the fragment manager restores the existing
        // fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.blocked_users_fragment_container, new BlockedUsersActivityFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
