/*
 * Shows the comment thread for one status inside a fragment, under a toolbar whose subtitle names
 * the sender and their activity. The status id, highlighted comment, "current" flag, sender names,
 * activity text and toolbar color come from the launch intent on a fresh start and from saved
 * state after recreation. loadSubtitle looks the status up in three local stores in turn, and
 * falls back to the intent's values if none has it. The toolbar color, and a darker status bar,
 * are applied from that same state. The device location is read from the intent or from the last
 * known GPS or network fix once location permission is granted.
 */
package com.evtetia.groupup.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.DiscoverContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.tasks.JournalTask;
import com.evtetia.groupup.ui.base.MediaActivity;
import com.evtetia.groupup.ui.fragments.CommentsActivityFragment;
import com.evtetia.groupup.ui.fragments.DiscoverDetailActivityFragment;
import com.evtetia.groupup.utils.PermissionUtils;

import org.apache.commons.lang3.text.WordUtils;

import timber.log.Timber;

public class CommentsActivity extends MediaActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Bind(R.id.comment_fragment_container)
    FrameLayout fragmentContainer;
    @Bind(R.id.comment_activity_toolbar)
    Toolbar toolbar;
    @Bind(R.id.comment_activity_title)
    TextView titleTextView;
    @Bind(R.id.comment_activity_subtitle)
    TextView subTitleTextView;
    /**
     * Zero means no status was given; loadSubtitle's last fallback closes the screen in that case.
     */
    public long statusId = 0;
    /**
     * Passed to the fragment; loadSubtitle sets it to false when the status is only found in the
     * history store.
     */
    public boolean isCurrent = true;
    public long highlitedCommentId = 0;
    /**
     * Zero means no color was given, and the default toolbar and status bar are kept.
     */
    private int toolbarColor = 0;
    /**
     * These keys name both the intent extras and the saved-state entries, so one name serves both
     * paths in onCreate.
     */
    public static final String EXTRA_TOOLBAR_COLOR = "toolbar_color";
    public static final String EXTRA_SENDER_FIRST_NAME = "sender_first_name";
    public static final String EXTRA_SENDER_LAST_NAME = "sender_last_name";
    public static final String EXTRA_ACTIVITY = "activity";

    public String senderFirstName;
    public String senderLastName;
    public String activity;

    /**
     * Null until a fix is found; it is (0,0) while permission is missing or after recreation when
     * no location was saved.
     */
    public LatLng mLocation;
    public static final int REQUEST_CODE = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        // Binding must come before setSupportActionBar, or the toolbar field would still be null.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

        // Only a fresh launch reads the intent; after recreation the sender names, activity and
        // toolbar color come from the saved state.
        if (savedInstanceState == null) {
            // Assumes the launching intent carries extras; every value read below has a default
            // for a missing key.
            final Bundle extras = getIntent().getExtras();

            statusId = extras.getLong("status_id", 0);
            isCurrent = extras.getBoolean("is_current", true);
            senderFirstName = extras.getString(EXTRA_SENDER_FIRST_NAME, null);
            senderLastName = extras.getString(EXTRA_SENDER_LAST_NAME, null);
            activity = extras.getString(EXTRA_ACTIVITY, null);
            highlitedCommentId = extras.getLong("comment_id", 0);
            toolbarColor = extras.getInt(EXTRA_TOOLBAR_COLOR, 0);
            getLocation(extras);
        } else {
            statusId = savedInstanceState.getLong("status_id", 0);
            highlitedCommentId = savedInstanceState.getLong("comment_id", 0);
            isCurrent = savedInstanceState.getBoolean("is_current", true);
            senderFirstName = savedInstanceState.getString(EXTRA_SENDER_FIRST_NAME, null);
            senderLastName = savedInstanceState.getString(EXTRA_SENDER_LAST_NAME, null);
            activity = savedInstanceState.getString(EXTRA_ACTIVITY, null);
            toolbarColor = savedInstanceState.getInt(EXTRA_TOOLBAR_COLOR, 0);
            // Bundle.getDouble returns 0.0 for a missing key, so if no location was saved this
            // gives (0,0) rather than null.
            mLocation = new LatLng(savedInstanceState.getDouble("mLatitude"), savedInstanceState.getDouble("mLongitude"));

        }

        // Runs after the state is restored, because it reads statusId, the sender fallbacks and
        // toolbarColor.
        loadSubtitle();

        CommentsActivityFragment commentFragment = CommentsActivityFragment.newInstance(statusId, highlitedCommentId, isCurrent);
        // replace swaps out the fragment already in the container, so the fragment is built again
        // from the current fields on each recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.comment_fragment_container, commentFragment).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("status_id", statusId);
        outState.putLong("comment_id", highlitedCommentId);
        outState.putBoolean("is_current", isCurrent);
        outState.putString(EXTRA_SENDER_FIRST_NAME, senderFirstName);
        outState.putString(EXTRA_SENDER_LAST_NAME, senderLastName);
        outState.putString(EXTRA_ACTIVITY, activity);
        outState.putInt(EXTRA_TOOLBAR_COLOR, toolbarColor);
        // Coordinates are saved only when known; onCreate then reads back 0.0 for both.
        if (mLocation != null) {
            outState.putDouble("mLatitude", mLocation.latitude);
            outState.putDouble("mLongitude", mLocation.longitude);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first. The activity closes only when the fragment
        // returns false, for example when it has nothing of its own to close.
        final CommentsActivityFragment fragment = (CommentsActivityFragment) getSupportFragmentManager().findFragmentById(R.id.comment_fragment_container);
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public ImageView setPreviewImageView() {
        return null;
    }

    @Override
    public void setUploadPhotoClickListener(View.OnClickListener uploadPhotoClickListener) {

    }

    /**
     * Without permission, a request is made and the location set to (0,0);
     * onRequestPermissionsResult calls this again after a grant. With permission, a LatLng passed
     * under "mLocation" wins, then the last GPS fix, then the last network fix. If none exists,
     * mLocation keeps its previous value.
     */
    private void getLocation(@Nullable final Bundle extras) {
        if (!PermissionUtils.Location.checkPermissionGranted(this)) {
            PermissionUtils.Location.requestPermission(this);
            mLocation = new LatLng(0.0, 0.0);
        } else {
            try {

                if (extras != null && extras.get("mLocation") != null) {
                    mLocation = (LatLng) extras.get("mLocation");
                } else {
                    LocationManager mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    Location currentGeoLocation = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (currentGeoLocation != null) {
                        mLocation = new LatLng(currentGeoLocation.getLatitude(), currentGeoLocation.getLongitude());
                    } else {
                        currentGeoLocation = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (currentGeoLocation != null) {
                            mLocation = new LatLng(currentGeoLocation.getLatitude(), currentGeoLocation.getLongitude());
                        }
                    }
                }

            } catch (SecurityException e) {
                // A SecurityException, if permission is revoked between the check and the read, is
                // only logged.
                Timber.e(e, e.getMessage());
            }
        }
    }

    /**
     * Builds "First L. - Capitalized Activity " from the first store that has the status:
     * broadcasts, then discover, then history. For example, name "Jo", last name "Ray" and message
     * "play chess" give "Jo R. - Play Chess ". The last initial keeps its case as stored, and an
     * empty or null last name drops the "L. " part. It also applies the toolbar color and makes
     * the title open the status detail.
     */
    public void loadSubtitle() {
        final Cursor broadcastCursor = BroadcastContract.getBroadcastById(this.statusId);
        if (broadcastCursor.moveToFirst()) {

            final String senderFirst = broadcastCursor.getString(broadcastCursor.getColumnIndex("name"));
            final String senderLast = broadcastCursor.getString(broadcastCursor.getColumnIndex("last_name"));
            final String activity = broadcastCursor.getString(broadcastCursor.getColumnIndex("message"));
            StringBuilder subBuilder = new StringBuilder(senderFirst);
            subBuilder.append(" ");
            if (senderLast != null && !senderLast.isEmpty()) {
                String lastInitial = senderLast.substring(0, 1);
                subBuilder.append(lastInitial).append(". ");
            }
            subBuilder
                    .append("- ")
                    .append(WordUtils.capitalize(activity))
                    .append(" ");
            subTitleTextView.setText(subBuilder.toString());
        } else {

            final Cursor fromDiscoverCursor = DiscoverContract.getBroadcastById(this.statusId);
            if (fromDiscoverCursor.moveToFirst()) {

                final String senderFirst = fromDiscoverCursor.getString(fromDiscoverCursor.getColumnIndex("name"));
                final String senderLast = fromDiscoverCursor.getString(fromDiscoverCursor.getColumnIndex("last_name"));
                final String activity = fromDiscoverCursor.getString(fromDiscoverCursor.getColumnIndex("message"));
                StringBuilder subBuilder = new StringBuilder(senderFirst);
                subBuilder.append(" ");
                if (senderLast != null && !senderLast.isEmpty()) {
                    String lastInitial = senderLast.substring(0, 1);
                    subBuilder.append(lastInitial).append(". ");
                }
                subBuilder
                        .append("- ")
                        .append(WordUtils.capitalize(activity))
                        .append(" ");
                subTitleTextView.setText(subBuilder.toString());
            } else {
                final Cursor fromHistoryCursor = HistoryContract.getBroadcastById(this.statusId);
                if (fromHistoryCursor.moveToFirst()) {
                    final String senderFirst = fromHistoryCursor.getString(fromHistoryCursor.getColumnIndex("name"));
                    final String senderLast = fromHistoryCursor.getString(fromHistoryCursor.getColumnIndex("last_name"));
                    final String activity = fromHistoryCursor.getString(fromHistoryCursor.getColumnIndex("message"));
                    StringBuilder subBuilder = new StringBuilder(senderFirst);
                    subBuilder.append(" ");
                    if (senderLast != null && !senderLast.isEmpty()) {
                        String lastInitial = senderLast.substring(0, 1);
                        subBuilder.append(lastInitial).append(". ");
                    }
                    subBuilder
                            .append("- ")
                            .append(WordUtils.capitalize(activity))
                            .append(" ");
                    subTitleTextView.setText(subBuilder.toString());
                    // A status found only in history is treated as not current. This runs after
                    // the fragment was already given the old flag in onCreate.
                    this.isCurrent = false;
                } else {
                    // The intent's values are used only when all of them are present. Otherwise an
                    // error toast is shown and the activity finishes, skipping the color and title
                    // setup below.
                    if (this.statusId == 0 || senderFirstName == null || senderLastName == null || this.activity == null) {
                        Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    StringBuilder subBuilder = new StringBuilder(senderFirstName);
                    subBuilder.append(" ");
                    if (senderLastName != null && !senderLastName.isEmpty()) {
                        String lastInitial = senderLastName.substring(0, 1);
                        subBuilder.append(lastInitial).append(". ");
                    }
                    subBuilder
                            .append("- ")
                            .append(WordUtils.capitalize(activity))
                            .append(" ");
                    subTitleTextView.setText(subBuilder.toString());
                }
            }
        }

        if (this.toolbarColor != 0) {
            toolbar.setBackgroundColor(this.toolbarColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                float[] hsv = new float[3];

                int color = toolbarColor;
                Color.colorToHSV(color, hsv);
                // Scales the HSV value (brightness) by 0.8 for the status bar. A toolbar value of
                // 1.0 becomes 0.8, so the same hue and saturation appear 20% darker.
                hsv[2] *= 0.8f; // value component
                color = Color.HSVToColor(hsv);
                Window window = this.getWindow();
                // setStatusBarColor only takes effect when the window draws the system bar
                // backgrounds itself, so this flag is set first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            }
        }

        titleTextView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 final Intent intent = new Intent(v.getContext(), DiscoverDetailActivity.class);
                                                 // Only the status id is passed; the detail screen is
                                                 // started for a result under its own request code.
                                                 intent.putExtra("status_id", statusId);

                                                 startActivityForResult(intent, DiscoverDetailActivityFragment.REQUEST_DISCOVER_DETAIL);
                                             }
                                         }
        );
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean result;

        switch (id) {
            case android.R.id.home:
                // Up closes this screen and returns to whatever is below it in the back stack,
                // rather than opening a parent activity.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // A grant reruns getLocation with the launch intent's extras. A denial, or an empty
            // result array from a cancelled dialog, is written to the journal, and mLocation stays
            // at (0,0).
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    getLocation(getIntent().getExtras());
                else {
                    JournalTask.writeJournal(getApplicationContext(), "Location permission denied", "User denied Location permission");
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
