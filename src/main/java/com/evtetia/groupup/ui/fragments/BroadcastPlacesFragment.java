/*
 * Shows a full-screen dialog where the user searches for a place through an autocomplete box, sees
 * the stored or chosen place on a map with a custom marker, and hands the choice to a listener.
 * The fragment is built by newInstance with a status id. onViewCreated adds a child map fragment
 * and polls until its map exists, then loadAlreadySet reads the broadcast row and either centres
 * on a user location or draws the stored place. Picking a suggestion fills the statusPlace fields,
 * notifies the listener and clicks save, which for a nonzero id writes the place through
 * BroadcastContract and waits for the activity presenter before dismissing. getLocation may ask
 * for location permission, and a granted result stores the location in UserUtil and reloads the
 * map.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.PlaceAutoComplete;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.tasks.JournalTask;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.adapters.PlacesAutoCompleteAdapter;
import com.evtetia.groupup.ui.widgets.GUCluster;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.ScalingUtil;
import com.evtetia.groupup.utils.UserUtil;

import timber.log.Timber;

/**
 * Fragment used to select location for a Broadcast
 */

public class BroadcastPlacesFragment extends DialogFragment implements FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Inflated root kept so setUpSearchBox, loadInfo and loadAlreadySet can find views after
     * onCreateView; if inflation throws, the previous value (null on first creation) is returned
     * instead.
     */
    private View view;

    /**
     * Null until the child SupportMapFragment supplies a map; the polling loop in onViewCreated
     * fills it in.
     */
    private GoogleMap map;
    private CardView cardView;
    private Button saveButton;
    private FrameLayout progressFrameLayout;
    /**
     * Created in onViewCreated on the main thread and shared by the map polling loop and the
     * marker retry loops.
     */
    private Handler handler;
    /**
     * Holds only the latest marker retry loop; each draw replaces it.
     */
    private Runnable markerRunnable;
    AutoCompleteTextView placeEditText;

    /**
     * Zero means there is no existing broadcast, which switches the save button to a plain close;
     * read from the arguments in onCreateView.
     */
    long statusId;
    /**
     * These four fields are written only by a suggestion click and read by the save handler;
     * loadAlreadySet uses locals of the same names, so the stored row never reaches them.
     */
    String statusPlaceName;
    String statusPlaceAddress;
    LatLng statusPlaceLocation;
    String statusPlacePhotoRefId;

    /**
     * Pass 0 to pick a place without updating a stored broadcast.
     */
    public static BroadcastPlacesFragment newInstance(long statusId){
        BroadcastPlacesFragment fragment = new BroadcastPlacesFragment();
        Bundle args = new Bundle();
        args.putLong("status_id", statusId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to full screen each time the fragment starts; getDialog
            // is null when the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // Requires arguments set by newInstance, otherwise getArguments returns null and this
        // throws; a missing key gives 0.
        statusId = getArguments().getLong("status_id", 0);
        try {
            view = inflater.inflate(R.layout.fragment_mad_places, container, false);
        } catch (InflateException e) {
            /* View already initailised */
        }
        return view;
    }

    @Override
    public void onViewCreated(android.view.View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new map fragment is added to the map container every time the view is created.
        final SupportMapFragment fragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.broadcast_places_map, fragment).commit();
        // commit runs asynchronously, so the map is usually still null here; the loop below
        // retries.
        this.map = fragment.getMap();
        this.handler = new Handler();

        // Retries every 100 ms until the map exists, then calls loadAlreadySet exactly once; there
        // is no limit on the number of retries.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (map == null) {
                    map = fragment.getMap();
                    handler.postDelayed(this, 100);
                } else {
                    loadAlreadySet();
                }
            }
        });

        progressFrameLayout = (FrameLayout) view.findViewById(R.id.broadcast_places_progress);

        ImageView dismissButon = (ImageView) view.findViewById(R.id.broadcast_places_dismiss_button);
        placeEditText = (AutoCompleteTextView) view.findViewById(R.id.mad_libs_place_searchbox);
        cardView = (CardView) view.findViewById(R.id.dashboard_places_cardview);

        Drawable closeDrawable = dismissButon.getDrawable();
        if (closeDrawable != null) {
            // SRC_IN keeps the icon's shape and alpha but paints every visible pixel white.
            closeDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN));
        }
        dismissButon.setImageDrawable(closeDrawable);
        dismissButon.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                dismiss();
            }
        });

        saveButton = (Button) view.findViewById(R.id.broadcast_places_save);

        // for an existing broadcast the selected place is saved and pushed before dismissing
        if(statusId != 0) {
            saveButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // Saves whatever the last suggestion click stored; with no pick yet, all four
                    // place values are null.
                    BroadcastContract.updateBroadcast(statusId, null, 0,
                            statusPlaceName, statusPlaceAddress, statusPlaceLocation,
                            statusPlacePhotoRefId);
                    // Assumes the host activity is GroupUpMain; any other host makes this cast
                    // throw.
                    GroupUpMain activity = (GroupUpMain) getActivity();

                    //show the progress bar
                    if (progressFrameLayout != null) {
                        progressFrameLayout.setVisibility(View.VISIBLE);
                    }

                    // push the updated status, then close the dialog
                    activity.presenter.updateStatus(statusId,
                            new GroupUpMain.StatusUpdateListener() {

                                @Override
                                public void onStatusUpdated() {
                                    // Runs only when the presenter reports the update, so the
                                    // progress overlay stays up until then.
                                    dismiss();
                                }
                            });
                }
            });
        }else{
            // With no broadcast to update, the chosen place reaches the caller only through
            // onPlaceSelected, and save just closes the dialog.
            saveButton.setText("Done");
            saveButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    dismiss();
                }
            });
        }
        // Uses the plain platform theme with no title bar, a white background and a full-screen
        // window.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setUpSearchBox();
        // Opens the soft keyboard on the search box 300 ms after setup; getActivity must still be
        // non-null when this runs.
        placeEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(placeEditText, 0);
            }
        }, 300);

    }

    /**
     * function called to initialise the search box
     */
    private void setUpSearchBox(){
        final ImageView clearButton = (ImageView) view.findViewById(R.id.autocomplete_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the box fires the text watcher, which then hides this button.
                placeEditText.setText("");
            }
        });

        placeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count is the number of characters inserted by this edit, not the text length:
                // typing "c" after "ab" gives count 1 and shows the button, while deleting the "c"
                // gives count 0 and hides it although "ab" remains.
                if (count == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        placeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show the suggestions again when the box already has text
                if (!placeEditText.getText().toString().isEmpty()) {
                    placeEditText.showDropDown();
                }
            }
        });

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.mad_libs_places_progressbar);
        // The adapter receives the progress bar and this class's simple name along with the row
        // layout used for suggestions.
        placeEditText.setAdapter(new PlacesAutoCompleteAdapter(getActivity(),
                R.layout.custom_textview_listview, progressBar, BroadcastPlacesFragment.class.getSimpleName()));

        placeEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the typed query and hides the keyboard before the picked item is read
                // from the adapter by position.
                placeEditText.setText("");

                InputMethodManager inputManager = (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(placeEditText.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);


                // Copies location, name, address and photo reference of the suggestion into the
                // fields that the save handler sends.
                PlaceAutoComplete place = (PlaceAutoComplete) parent.getItemAtPosition(position);
                statusPlaceLocation = place.getLocation();
                statusPlaceName = place.getName();
                statusPlaceAddress = place.getAddress();
                statusPlacePhotoRefId = place.getPhotoReference();
                saveButton.setVisibility(View.VISIBLE);

                // The listener is optional and is set through setOnPlaceSelected.
                if (onPlaceSelected != null) {
                    onPlaceSelected.onPlaceSelected(statusPlaceName, statusPlaceLocation, statusPlaceAddress, statusPlacePhotoRefId);
                }
                // Clicking save at once makes a pick final: with a status id it saves and pushes
                // the update, otherwise it just dismisses.
                saveButton.performClick();
            }
        });
    }

    /**
     * function used to show the currently selected place on the map and in the card
     */
    private void loadInfo(){
        TextView placeNameTextView = (TextView) view.findViewById(R.id.mad_libs_place_name);
        TextView placeAddressTextView = (TextView) view.findViewById(R.id.mad_libs_place_address);
        // Skips drawing when either coordinate is exactly 0, so a place at (0.0, 12.5) shows
        // nothing.
        if (statusPlaceLocation != null && statusPlaceLocation.latitude != 0 && statusPlaceLocation.longitude != 0) {

            if(cardView.getVisibility() == View.GONE){
                cardView.setVisibility(View.VISIBLE);
            }

            // Removes any earlier marker before the new one is added.
            map.clear();
            LatLng broadcastLatLng = new LatLng(statusPlaceLocation.latitude, statusPlaceLocation.longitude);
            // Zoom level 15 is used for every camera move in this class.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(broadcastLatLng, 15));
            map.getUiSettings().setZoomControlsEnabled(false);
            final GUCluster marker = new GUCluster(getActivity(), broadcastLatLng);
            // The marker options may not be ready right after drawMarker, so the loop below waits
            // for them.
            marker.drawMarker("");

            // Re-posts itself every 200 ms until getOptions returns non-null, then moves the
            // camera and adds the marker once.
            markerRunnable = new Runnable() {
                @Override
                public void run() {
                    //We only want to draw the marker when we're able to get the MarkerObject
                    //from the bitmap
                    if (marker.getOptions() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Timber.d("Marker Drawn");
                                // A negative y scroll moves the camera up, leaving the marker 50
                                // scaled pixels below the map centre.
                                map.moveCamera(CameraUpdateFactory.scrollBy(0, -ScalingUtil.getInstance().getPixels(50f)));
                                map.addMarker(marker.getOptions());
                            }
                        });
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            };

            handler.post(markerRunnable);
            placeNameTextView.setText(statusPlaceName);
            placeAddressTextView.setText(statusPlaceAddress);
        }
    }

    /**
     * function used to show the place already stored for the broadcast, or the
     * user's location when there is none
     */
    private void loadAlreadySet(){

        // These locals shadow the fields of the same names, so this method leaves the fields
        // untouched.
        LatLng placeLocation;
        String statusPlaceName;
        String statusPlaceAddress;

        Cursor status = BroadcastContract.getBroadcastById(statusId);

        // No stored row: the camera centres on the device's last known location, or on the
        // coordinates kept in UserUtil when none is available, and the my-location layer is turned
        // on.
        if(!status.moveToFirst()){
            status.close();
            LatLng location = getLocation();
            if(location != null){
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            }else{
                LatLng broadcastLatLng = new LatLng(UserUtil.getInstance().lat, UserUtil.getInstance().lng);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(broadcastLatLng, 15));
            }
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setMyLocationEnabled(true);
            return;
        }

        // Columns are read by name from the first row, and the cursor is closed before any map
        // work.
        String senderId = status.getString(status.getColumnIndex("sender_id"));
        double statusLat = status.getDouble(status.getColumnIndex("place_lat"));
        double statusLong = status.getDouble(status.getColumnIndex("place_lng"));
        placeLocation = new LatLng(statusLat, statusLong);
        statusPlaceName = status.getString(status.getColumnIndex("place_name"));
        statusPlaceAddress = status.getString(status.getColumnIndex("place_address"));
        status.close();

        // A null place name leaves the map at its default view with nothing drawn.
        if(statusPlaceName == null){
           return;
        }
        // An empty name means no place was chosen yet: other users see the empty state, while the
        // sender gets the same centring as when no row exists.
        if(statusPlaceName.isEmpty()){
            //always show null place state for users no broadcasting
            if(!senderId.equals(UserUtil.getInstance().mId)){
                view.findViewById(R.id.dashboard_place_empty_state).setVisibility(View.VISIBLE);
            }else{ //allow selecting location if you are the broadcaster
                LatLng location = getLocation();
                if(location != null){
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
                }else{
                    LatLng broadcastLatLng = new LatLng(UserUtil.getInstance().lat, UserUtil.getInstance().lng);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(broadcastLatLng, 15));
                }
                map.getUiSettings().setZoomControlsEnabled(false);
                map.setMyLocationEnabled(true);
            }
            return;
        }

        TextView placeNameTextView = (TextView) view.findViewById(R.id.mad_libs_place_name);
        TextView placeAddressTextView = (TextView) view.findViewById(R.id.mad_libs_place_address);


        // The stored place is drawn only when both coordinates are nonzero, using the same marker
        // retry loop as loadInfo.
        if(placeLocation.latitude != 0 && placeLocation.longitude != 0){
            LatLng broadcastLatLng = new LatLng(placeLocation.latitude, placeLocation.longitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(broadcastLatLng, 15));
            map.getUiSettings().setZoomControlsEnabled(false);
            final GUCluster marker = new GUCluster(getActivity(), broadcastLatLng);
            marker.drawMarker("");

            markerRunnable = new Runnable() {
                @Override
                public void run() {
                    //We only want to draw the marker when we're able to get the MarkerObject
                    //from the bitmap
                    if (marker.getOptions() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Timber.d("Marker Drawn");
                                map.moveCamera(CameraUpdateFactory.scrollBy(0, -ScalingUtil.getInstance().getPixels(50f)));
                                map.addMarker(marker.getOptions());
                            }
                        });
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            };

            handler.post(markerRunnable);
            placeNameTextView.setText(statusPlaceName);
            placeAddressTextView.setText(statusPlaceAddress);
            // Hides the empty state for users other than the sender, then makes sure the place
            // card is visible.
            if(!senderId.equals(UserUtil.getInstance().mId)){
                view.findViewById(R.id.dashboard_place_empty_state).setVisibility(View.GONE);
            }
            if(cardView.getVisibility() == View.GONE){
                cardView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * function to get the users location
     */
    @Nullable private LatLng getLocation(){
        // Returns null when permission is missing (the request answers later in
        // onRequestPermissionsResult) or when no provider has a last fix; GPS is tried before the
        // network provider.
        LatLng lng = null;
        // Ask for permission if it wasn't granted yet
        if (!PermissionUtils.Location.checkPermissionGranted(getActivity())) {
            PermissionUtils.Location.requestPermission(BroadcastPlacesFragment.this);
        }else{
            try {
                LocationManager mlocManager =
                        (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                Location currentGeoLocation = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                //collect the last know location using the provider
                if (currentGeoLocation != null) {
                    lng = new LatLng(currentGeoLocation.getLatitude(),
                            currentGeoLocation.getLongitude());
                } else {
                    currentGeoLocation = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(currentGeoLocation != null) {
                        lng = new LatLng(currentGeoLocation.getLatitude(), currentGeoLocation.getLongitude());
                    }
                }
            }catch (SecurityException e){
                // A SecurityException is logged and the method returns null.
                Timber.e(e, e.getMessage());
            }
        }
        return lng;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only code 101 is handled here; other codes go to the superclass.
        switch (requestCode) {
            case 101: {
                // Request for location permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // store the user's last known location and reload the map with it
                    LatLng latLng = getLocation();
                    if(latLng != null){
                        UserUtil userUtil = UserUtil.getInstance();
                        userUtil.lat = latLng.latitude;
                        userUtil.lng = latLng.longitude;
                        loadAlreadySet();
                    }
                    break;
                }
                // A denial or an empty result array is recorded as a journal entry.
                JournalTask.writeJournal(getActivity().getApplicationContext(), "Location permission denied",
                        "User denied Location permission");
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Stays null until setOnPlaceSelected is called; the suggestion click checks for null first.
     */
    private OnPlaceSelected onPlaceSelected;
    public interface OnPlaceSelected{
        void onPlaceSelected(String name, LatLng placeLatLng, String placeAddressFormatted, @Nullable String placePhoto);
    }

    /**
     * Replaces any earlier listener; it must be set before a suggestion is picked to receive that
     * pick.
     */
    public void setOnPlaceSelected(OnPlaceSelected onPlaceSelected){
        this.onPlaceSelected = onPlaceSelected;
    }
}
