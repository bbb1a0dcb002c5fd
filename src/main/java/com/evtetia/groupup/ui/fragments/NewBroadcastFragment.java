/*
 * Drives the GroupUp form through NewBroadcastPresenter, which holds the chosen activity, time,
 * place, invitees and visibility; this fragment reads and writes those values and redraws from
 * them. The order is: onCreate reads the arguments, injects and starts the presenters;
 * onCreateView finds the views; onViewCreated loads a stored plan and wires listeners;
 * onActivityCreated starts phrase loading. The presenter answers through NewBroadcastView
 * callbacks such as onPhrasesLoaded and onGroupUpCreated. Cover picks come from MediaFragment's
 * selectedPath, selectedFlickrPhoto and selectedGiphyUrl. Every lifecycle event is forwarded to
 * both presenters.
 */
package com.evtetia.groupup.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.PlaceAutoComplete;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.NotificationsContract;
import com.evtetia.groupup.di.NewBroadcastModule;
import com.evtetia.groupup.di.ShareModule;
import com.evtetia.groupup.di.components.DaggerNewBroadcastComponent;
import com.evtetia.groupup.features.FacebookFeature;
import com.evtetia.groupup.features.ShareFeature;
import com.evtetia.groupup.features.TwitterFeature;
import com.evtetia.groupup.models.Phrase;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.presenters.NewBroadcastPresenter;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.adapters.PlacesAutoCompleteAdapter;
import com.evtetia.groupup.ui.base.MediaFragment;
import com.evtetia.groupup.ui.views.NewBroadcastView;
import com.evtetia.groupup.ui.widgets.DelayAutoCompleteTextView;
import com.evtetia.groupup.ui.widgets.GUCluster;
import com.evtetia.groupup.ui.widgets.IntervalTimePicker;
import com.evtetia.groupup.ui.widgets.PhraseView;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.evtetia.groupup.ui.widgets.WatchFaceView;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.UserUtil;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.melnykov.fab.FloatingActionButton;
import com.nineoldandroids.view.ViewHelper;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import timber.log.Timber;

/**
 * Screen that creates a GroupUp: the activity, the time, the place, the invitees, public or friends
 * only, and a cover. With a status_id it edits that stored GroupUp instead; then only the activity,
 * time, place and cover can change.
 */
public class NewBroadcastFragment extends MediaFragment implements NewBroadcastView {

    /**
     * Argument keys written by newInstance and read back in onCreate. Use the constants, because
     * the location key's value is not its constant's name.
     */
    public static final String EXTRA_STATUS_ID = "status_id";
    public static final String EXTRA_BLAST_ID = "blast_id";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_LOCATION = "mLocation";

    /**
     * Filled by setUpComponent during onCreate. They are null before that, so nothing may use them
     * earlier.
     */
    NewBroadcastPresenter presenter;
    NetworkStatePresenter networkStatePresenter;
    // The share toggles set the share feature's flags; a created GroupUp is shared through it.
    ShareFeature shareFeature;
    TwitterFeature twitterFeature;
    FacebookFeature facebookFeature;

    /**
     * 0 when creating. Otherwise the GroupUp being edited.
     */
    long statusId;
    /**
     * Passed to the presenter before its onCreate. It is 0 when the arguments carry none.
     */
    long blastId;
    /**
     * Start point of the map while no place is chosen. When it is null, showPlace falls back to
     * the user's stored lat and lng.
     */
    @Nullable
    LatLng mLocation;

    /**
     * The user's own words for the activity, shown on the "add my own" phrase. Null until typed, or
     * until an edited GroupUp's activity matches none of the server phrases.
     */
    @Nullable
    String ownActivity;

    /**
     * These views are looked up in onCreateView and are usable only once the view exists.
     */
    View networkStateView;
    FrameLayout progressLayout;
    ProgressBar phrasesProgress;
    FlowLayout flowLayout;
    WatchFaceView watchFace;
    TextView timeTextView;
    DelayAutoCompleteTextView placeSearchBox;
    TextView placeNameTextView;
    TextView placeAddressTextView;
    TextView inviteesTextView;
    ProgressImageView coverPreview;
    View coverHint;
    FloatingActionButton sendButton;
    CheckBox facebookToggle;
    CheckBox twitterToggle;
    /**
     * Null until the map fragment reports ready. showPlace does nothing until then.
     */
    GoogleMap map;
    /**
     * Replaced by a new dialog each time the invitee picker opens.
     */
    public InviteDialogFragment inviteDialogFragment;

    public NewBroadcastFragment() {
        // Required empty public constructor
    }

    /**
     * Pass 0 as statusId to create instead of edit, and 0 as notificationId when no notification
     * should be marked read. The location may be null.
     */
    public static NewBroadcastFragment newInstance(long statusId, long blastId, long notificationId, @Nullable LatLng location) {
        NewBroadcastFragment fragment = new NewBroadcastFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(EXTRA_STATUS_ID, statusId);
        arguments.putLong(EXTRA_BLAST_ID, blastId);
        arguments.putLong(EXTRA_NOTIFICATION_ID, notificationId);
        arguments.putParcelable(EXTRA_LOCATION, location);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setUpComponent() {
        // Builds a new component for this fragment and injects into it. ShareModule gets the
        // hosting activity, so this must run while the fragment is attached.
        DaggerNewBroadcastComponent.builder()
                .newBroadcastModule(new NewBroadcastModule(this))
                .shareModule(new ShareModule(getActivity()))
                .build().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // With no arguments, every id stays 0 and the screen creates a new GroupUp.
        if (b != null) {
            statusId = b.getLong(EXTRA_STATUS_ID, 0);
            blastId = b.getLong(EXTRA_BLAST_ID, 0);
            mLocation = b.getParcelable(EXTRA_LOCATION);
            // Opened from a "create" notification: that notification is now read.
            long notificationId = b.getLong(EXTRA_NOTIFICATION_ID, 0);
            // 0 means there is no notification to mark.
            if (notificationId != 0) {
                NotificationsContract.markNotificationRead(notificationId);
            }
        }
        // Injection comes after the arguments are read and before every step below, since those
        // all use injected objects.
        setUpComponent();
        // The presenter builds its funnel with the blast id in onCreate, so it is set first.
        presenter.setBlastId(blastId);
        presenter.onCreate();
        networkStatePresenter.onCreate();
        // Posting to Facebook needs the write permissions; the toggle turns sharing on once the
        // login has granted them.
        facebookFeature.onCreate(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                shareFeature.setShareOnFacebook(true);
            }

            @Override
            public void onCancel() {
                // Unchecking runs shareToggleListener with false, which also turns Facebook
                // sharing off.
                facebookToggle.setChecked(false);
            }

            @Override
            public void onError(FacebookException error) {
                Timber.e(error, error.getMessage());
                facebookToggle.setChecked(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_new_broadcast, container, false);

        networkStateView = view.findViewById(R.id.new_broadcast_network_state);
        progressLayout = (FrameLayout) view.findViewById(R.id.new_broadcast_progress);
        phrasesProgress = (ProgressBar) view.findViewById(R.id.new_broadcast_phrases_progress);
        flowLayout = (FlowLayout) view.findViewById(R.id.new_broadcast_phrases_container);
        watchFace = (WatchFaceView) view.findViewById(R.id.new_broadcast_time_watchface);
        timeTextView = (TextView) view.findViewById(R.id.new_broadcast_time_textview);
        placeSearchBox = (DelayAutoCompleteTextView) view.findViewById(R.id.new_broadcast_place_searchbox);
        placeNameTextView = (TextView) view.findViewById(R.id.new_broadcast_place_name);
        placeAddressTextView = (TextView) view.findViewById(R.id.new_broadcast_place_address);
        inviteesTextView = (TextView) view.findViewById(R.id.new_broadcast_invitees);
        // Set here, before MediaFragment.onViewCreated asks for the preview.
        coverPreview = (ProgressImageView) view.findViewById(R.id.new_broadcast_cover_preview);
        coverHint = view.findViewById(R.id.new_broadcast_cover_hint);
        sendButton = (FloatingActionButton) view.findViewById(R.id.new_broadcast_fab);
        facebookToggle = (CheckBox) view.findViewById(R.id.new_broadcast_share_facebook);
        twitterToggle = (CheckBox) view.findViewById(R.id.new_broadcast_share_twitter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stored plan is loaded before the time, place and visibility are drawn below, so they
        // show the stored values.
        if (statusId != 0) {
            loadStoredPlan();
            // Invitees and visibility are only sent when creating.
            view.findViewById(R.id.new_broadcast_who_section).setVisibility(View.GONE);
            view.findViewById(R.id.new_broadcast_share_section).setVisibility(View.GONE);
        }

        // Time
        showGroupUpTime();
        // Only a new GroupUp runs the presenter's time set-up. An edited one keeps the start_time
        // loaded above.
        if (statusId == 0) {
            presenter.onTimeDialogSetUp();
        }
        view.findViewById(R.id.new_broadcast_time_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDateDialog();
            }
        });

        // Place
        SupportMapFragment mapFragment = new SupportMapFragment();
        // A new map fragment is added each time the view is created. The map arrives later through
        // onMapReady, which calls showPlace again.
        getChildFragmentManager().beginTransaction().add(R.id.new_broadcast_map, mapFragment).commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                showPlace();
            }
        });
        setUpPlaceSearch((ProgressBar) view.findViewById(R.id.new_broadcast_place_progressbar),
                (ImageView) view.findViewById(R.id.new_broadcast_place_clear));
        showPlace();

        // Who
        inviteesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog();
            }
        });
        RadioGroup visibilityGroup = (RadioGroup) view.findViewById(R.id.new_broadcast_visibility);
        // The stored choice is checked before the listener is attached, so it is not reported back
        // to the presenter as a change.
        visibilityGroup.check(presenter.getGroupUpVisibility() ? R.id.new_broadcast_public : R.id.new_broadcast_friends_only);
        visibilityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                presenter.onVisibilityChanged(checkedId == R.id.new_broadcast_public);
            }
        });

        // Cover: MediaFragment's chooser (camera, gallery, GIF, Giphy, Flickr)
        view.findViewById(R.id.new_broadcast_cover_container).setOnClickListener(uploadPhotoClickListener);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Share: a network is shared to only once its user is logged in with the rights to post.
        facebookToggle.setOnCheckedChangeListener(shareToggleListener);
        // One listener serves all three toggles and tells them apart by view id. Any id other than
        // Facebook's or Twitter's is treated as Instagram.
        twitterToggle.setOnCheckedChangeListener(shareToggleListener);
        ((CheckBox) view.findViewById(R.id.new_broadcast_share_instagram)).setOnCheckedChangeListener(shareToggleListener);
    }

    /**
     * A field initializer, so the listener exists from construction, before onViewCreated attaches
     * it. A network's flag turns on at once only if its login already allows posting. Otherwise
     * the flag stays false, a login starts, and only its success sets the flag.
     */
    private final CompoundButton.OnCheckedChangeListener shareToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
            if (toggle.getId() == R.id.new_broadcast_share_facebook) {
                // Example: Facebook is checked but has no write permission. The flag becomes
                // false, the test below sees "checked but not sharing", and a login starts.
                shareFeature.setShareOnFacebook(isChecked && facebookFeature.checkFacebookUserIsLoggedWritePermissions());
                if (isChecked && !shareFeature.getShareOnFacebook()) {
                    facebookFeature.loginWithWritePermissions(NewBroadcastFragment.this);
                }
            } else if (toggle.getId() == R.id.new_broadcast_share_twitter) {
                shareFeature.setShareOnTwitter(isChecked && twitterFeature.checkTwitterUserIsLoggedIn());
                if (isChecked && !shareFeature.getShareOnTwitter()) {
                    twitterFeature.loginTwitterUser(getActivity(), new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {
                            shareFeature.setShareOnTwitter(true);
                        }

                        @Override
                        public void failure(TwitterException e) {
                            Timber.e(e, e.getMessage());
                            // Unchecking reruns this listener with false, which clears the Twitter
                            // flag.
                            twitterToggle.setChecked(false);
                        }
                    });
                }
            } else {
                // Instagram needs no login here; its flag simply follows the toggle.
                shareFeature.setShareOnInstagram(isChecked);
            }
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter fetches the phrases and loads the poll recipients.
        showPhrasesProgress(true);
        // The phrase progress shown just above stays up while the presenter loads phrases and
        // recipients.
        presenter.onActivityCreated();
        networkStatePresenter.onActivityCreated();
    }

    /**
     * Fills the presenter with the stored GroupUp being edited, so the screen shows it and send
     * writes it back.
     */
    private void loadStoredPlan() {
        // A single lookup by id. When no row matches, the presenter is left as it was.
        Cursor status = BroadcastContract.getBroadcastById(statusId);
        if (status.moveToFirst()) {
            presenter.onActivityChanged(status.getString(status.getColumnIndex("message")));
            // start_time is in seconds, the unit showGroupUpTime and the time dialog use with the
            // presenter.
            presenter.onGroupUpTimeChanged(status.getLong(status.getColumnIndex("start_time")));

            String placeName = status.getString(status.getColumnIndex("place_name"));
            // An empty name means no place was set.
            if (placeName != null && !placeName.isEmpty()) {
                presenter.onPlaceChanged(placeName,
                        status.getString(status.getColumnIndex("place_address")),
                        new LatLng(status.getDouble(status.getColumnIndex("place_lat")), status.getDouble(status.getColumnIndex("place_lng"))),
                        status.getString(status.getColumnIndex("place_photo_ref_id")));
            }

            // A stored cover hides the hint and is loaded straight into the preview image.
            String coverUrl = status.getString(status.getColumnIndex("image_url"));
            if (coverUrl != null && !coverUrl.isEmpty()) {
                coverHint.setVisibility(View.GONE);
                Glide.with(this).load(coverUrl).centerCrop().into(coverPreview.image);
            }
        }
        status.close();
    }

    /**
     * Create: sends the new GroupUp. Edit: writes the fields to the stored row first, because
     * updateStatus sends what is stored, and then updates it.
     */
    private void send() {
        // The activity is the only required field. Blank or whitespace-only text stops here with a
        // toast.
        String activity = presenter.getSelectedActivity();
        if (activity == null || activity.trim().isEmpty()) {
            showToast(getString(R.string.new_broadcast_no_activity));
            return;
        }
        // onNoConnection also disables the send button until a connection is reported again.
        if (!networkStatePresenter.isConnected()) {
            onNoConnection();
            return;
        }

        // The button is disabled only when creating. onGroupUpCreated re-enables it when the
        // result is unreadable.
        if (statusId == 0) {
            setFABEnabled(false);
            presenter.sendStatus(selectedPath, selectedFlickrPhoto, selectedGiphyUrl, replaceCover);
        } else {
            BroadcastContract.updateBroadcast(statusId, activity, presenter.getGroupUpTime(),
                    presenter.getPlaceName(), presenter.getPlaceAddress(),
                    presenter.getStatusPlaceLocation(), presenter.getPlacePhotoReference());
            // The presenter only reports a failed update with a toast, so the button stays
            // enabled for another try.
            presenter.updateStatus(statusId, selectedPath, selectedFlickrPhoto, selectedGiphyUrl,
                    new GroupUpMain.StatusUpdateListener() {
                        @Override
                        public void onStatusUpdated() {
                            finishWithResult();
                        }
                    }, replaceCover);
        }
    }

    private void finishWithResult() {
        // Needs the fragment to be attached, since it uses getActivity. RESULT_OK tells the caller
        // that a GroupUp was sent.
        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Called by the activity when the user leaves without sending.
     */
    public void cancel() {
        // Only the creation of a new GroupUp is reported as cancelled. Leaving an edit does
        // nothing here.
        if (statusId == 0) {
            presenter.onCreationCanceled();
        }
    }

    // ---- Activity phrase ----

    private void selectPhraseView(PhraseView v) {
        // All phrases are faded and shrunk, then the chosen one is shown full size.
        for (int i = 0; i <= flowLayout.getChildCount() - 1; i++) {
            // Each child is cast to PhraseView, so flowLayout must hold only phrase views, as
            // onPhrasesLoaded builds it.
            View child = flowLayout.getChildAt(i);
            ((PhraseView) child).setFaded(true);
            // Stops an earlier selection's scale animation, so the 0.9 scale takes effect.
            child.clearAnimation();
            ViewHelper.setScaleX(child, 0.9f);
            ViewHelper.setScaleY(child, 0.9f);
        }
        v.setFaded(false);
        // The chosen view plays the scale animation and ends at full size.
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
        ViewHelper.setScaleX(v, 1.0f);
        ViewHelper.setScaleY(v, 1.0f);

        // The presenter keeps the text, not the view, so a reload finds the selection again by
        // comparing strings.
        presenter.onActivityChanged(v.getPhrase().getPhraseString());
    }

    private void showAddMyOwnDialog(final PhraseView v) {
        // The dialog edits the tapped "add my own" phrase in place.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.simple_edittext, null);
        final EditText input = (EditText) dialogView.findViewById(R.id.editText);
        // Prefills the last own entry and puts the cursor at its end.
        if (ownActivity != null) {
            input.setText(ownActivity);
            input.setSelection(input.length());
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.Theme_GroupUp_AlertDialog);
        // An empty last name makes charAt(0) throw; the title then uses the first name only.
        try {
            // The title is the first name, a space, the first letter of the last name, then a dot.
            alert.setTitle(UserUtil.getInstance().firstName + " " + UserUtil.getInstance().lastName.charAt(0) + ". would like to...");
        } catch (StringIndexOutOfBoundsException e) {
            alert.setTitle(UserUtil.getInstance().firstName + " would like to...");
        }
        alert.setView(dialogView);
        alert.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is trimmed, so whitespace-only input counts as empty.
                String value = input.getText().toString().trim();
                // An empty entry keeps the current choice.
                if (!value.isEmpty()) {
                    ownActivity = value;
                    v.getPhrase().setPhraseString(value);
                    v.setText(value);
                    // White text marks a phrase that holds the user's own words, the same as
                    // onPhrasesLoaded does.
                    v.setTextColor(getResources().getColor(android.R.color.white));
                    selectPhraseView(v);
                }
                hideKeyboard(input);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                hideKeyboard(input);
            }
        });
        alert.show();
    }

    @Override
    public void onPhrasesLoaded(List<Phrase> phrases) {
        // Rebuilds the whole row on every load, so a second call replaces the phrases instead of
        // adding to them.
        flowLayout.removeAllViews();
        // Matching uses exact string equality against the presenter's current activity.
        String selected = presenter.getSelectedActivity();
        PhraseView selectedView = null;

        View.OnClickListener phraseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhraseView((PhraseView) v);
            }
        };
        for (Phrase phrase : phrases) {
            PhraseView tagView = new PhraseView(getActivity(), phrase, false);
            tagView.setOnClickListener(phraseClickListener);
            flowLayout.addView(tagView);
            // If two phrases have the same text, the last one is chosen.
            if (selected != null && selected.equals(phrase.getPhraseString())) {
                selectedView = tagView;
            }
        }

        // An edited GroupUp whose activity is none of the phrases shows it as the user's own words.
        if (selected != null && selectedView == null) {
            ownActivity = selected;
        }
        // The own-words phrase has id 0 and fixed colours. It shows ownActivity when set, and
        // otherwise the add-my-own label.
        Phrase addMyOwn = new Phrase(0, ownActivity != null ? ownActivity : getString(R.string.new_broadcast_add_my_own),
                null, null, "#FFFFFF", "#3fcbeb");
        PhraseView addMyOwnView = new PhraseView(getActivity(), addMyOwn, true, false);
        if (ownActivity != null) {
            addMyOwnView.setTextColor(getResources().getColor(android.R.color.white));
        }
        addMyOwnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddMyOwnDialog((PhraseView) v);
            }
        });
        // Index 0 puts the user's own words ahead of the server phrases.
        flowLayout.addView(addMyOwnView, 0);

        // With no current activity nothing is selected. Otherwise the matching phrase is selected,
        // or the own-words phrase when nothing matched.
        if (selected != null) {
            selectPhraseView(selectedView != null ? selectedView : addMyOwnView);
        }
    }

    @Override
    public void showPhrasesProgress(boolean show) {
        phrasesProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ---- Time ----

    private void showGroupUpTime() {
        // Converts seconds to milliseconds for the watch face and for Date.
        long millis = presenter.getGroupUpTime() * 1000;
        watchFace.setTime(millis);
        // Full month name, two-digit day, then 12-hour time with AM or PM. It uses the device's
        // default locale and time zone.
        timeTextView.setText(new SimpleDateFormat("MMMM dd 'at' h:mm a").format(new Date(millis)));
    }

    /**
     * Date and time pickers set to the GroupUp's time; only Done applies them. The time picker
     * offers quarter hours and gives the minute as a step index.
     */
    private void showTimeDateDialog() {
        final Dialog calendarDialog = new Dialog(getActivity());
        calendarDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        calendarDialog.setContentView(R.layout.date_time_dialog);
        calendarDialog.setTitle(R.string.new_broadcast_when);
        calendarDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_clock_on);

        final IntervalTimePicker tp = (IntervalTimePicker) calendarDialog.findViewById(R.id.timePicker1);
        final DatePicker dp = (DatePicker) calendarDialog.findViewById(R.id.datePicker1);
        // Shows spinners only, without the calendar view.
        dp.setCalendarViewShown(false);

        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(presenter.getGroupUpTime() * 1000);
        dp.updateDate(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        tp.setCurrentHour(shown.get(Calendar.HOUR_OF_DAY));
        // The minute becomes a quarter-hour index, rounded down. Example: 7:38 gives 38 / 15 = 2,
        // which shows as :30.
        tp.setCurrentMinute(shown.get(Calendar.MINUTE) / 15);

        Button done = (Button) calendarDialog.findViewById(R.id.button);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                // The index is multiplied back: index 3 gives :45. Seconds are zeroed here and
                // milliseconds on the next line, so times fall on whole quarter hours.
                picked.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(),
                        tp.getCurrentHour(), tp.getCurrentMinute() * 15, 0);
                picked.set(Calendar.MILLISECOND, 0);
                // Converted back to seconds for the presenter.
                presenter.onGroupUpTimeChanged(picked.getTimeInMillis() / 1000);
                showGroupUpTime();
                calendarDialog.dismiss();
            }
        });
        calendarDialog.show();
    }

    // ---- Place ----

    private void setUpPlaceSearch(ProgressBar progressBar, ImageView clearButton) {
        placeSearchBox.setLoadingIndicator(progressBar);
        // Shown once suggestions arrive; a tap clears the search.
        placeSearchBox.setDoneIcon(clearButton);
        // The adapter gets the same progress bar, plus this class's simple name as a tag.
        placeSearchBox.setAdapter(new PlacesAutoCompleteAdapter(getActivity(),
                R.layout.custom_textview_listview, progressBar, NewBroadcastFragment.class.getSimpleName()));
        placeSearchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlaceAutoComplete place = (PlaceAutoComplete) parent.getItemAtPosition(position);
                // The box is emptied after a pick, and the chosen place shows in the name and
                // address views instead.
                placeSearchBox.setText("");
                hideKeyboard(placeSearchBox);

                presenter.onPlaceChanged(place.getName(), place.getAddress(), place.getLocation(), place.getPhotoReference());
                showPlace();
            }
        });
    }

    /**
     * Shows the chosen place on the map with a marker, or centres the map on the user when no
     * place is chosen.
     */
    private void showPlace() {
        // Shown once the map is ready.
        if (map == null) {
            return;
        }
        // The map is cleared and redrawn from the presenter on each call, so it shows at most one
        // marker.
        map.clear();
        map.getUiSettings().setZoomControlsEnabled(false);
        LatLng placeLocation = presenter.getStatusPlaceLocation();
        if (placeLocation != null) {
            // Both cases centre the map at zoom 15.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(placeLocation, 15));
            GUCluster marker = new GUCluster(getActivity(), placeLocation);
            marker.drawMarker("");
            map.addMarker(marker.getOptions());

            // Once a place is shown, these views stay visible; no path here hides them again.
            placeNameTextView.setText(presenter.getPlaceName());
            placeAddressTextView.setText(presenter.getPlaceAddress());
            placeNameTextView.setVisibility(View.VISIBLE);
            placeAddressTextView.setVisibility(View.VISIBLE);
        } else {
            LatLng here = mLocation != null ? mLocation : new LatLng(UserUtil.getInstance().lat, UserUtil.getInstance().lng);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 15));
        }
    }

    // ---- Invitees ----

    private void showInviteDialog() {
        // The presenter keeps the map by reference, so the picks below reach it directly.
        if (presenter.getInviteeMap() == null) {
            presenter.setInviteeMap(new ArrayMap<String, UserItem>());
        }
        final ArrayMap<String, UserItem> inviteeMap = presenter.getInviteeMap();

        // Status id 0: the dialog's button only closes it, and the picks come back through
        // OnInviteeSelected.
        inviteDialogFragment = InviteDialogFragment.newInstance(0, UserUtil.getInstance().mId, inviteeMap,
                presenter.isFriendsAll(), presenter.isPrevAll(), presenter.isLikeAll(), presenter.isAvailAll());
        inviteDialogFragment.setOnInviteeSelected(new InviteDialogFragment.OnInviteeSelected() {
            @Override
            public void onSelected(UserItem friendItem, boolean friendsState, boolean previouslyInvited, boolean likeState, boolean availableState) {
                // put replaces an entry that has the same key, so picking someone twice keeps one
                // entry.
                inviteeMap.put(getInviteeKey(friendItem), friendItem);
                // Every pick or removal also copies the dialog's four audience flags into the
                // presenter.
                setAudience(friendsState, previouslyInvited, likeState, availableState);
            }

            @Override
            public void onRemoved(UserItem userItem, boolean friendsState, boolean previouslyInvited, boolean likeState, boolean availableState) {
                inviteeMap.remove(getInviteeKey(userItem));
                setAudience(friendsState, previouslyInvited, likeState, availableState);
            }
        });
        inviteDialogFragment.setDialogDismissListener(new InviteDialogFragment.OnDialogDismissListener() {
            @Override
            public void onDismiss() {
                // The invitee count label is refreshed only when the dialog closes.
                showInvitees();
            }
        });
        // The people search looks the dialog up under this tag in the activity's fragment manager.
        inviteDialogFragment.show(getActivity().getSupportFragmentManager(), "people_dialog");
    }

    /**
     * Same key as InviteDialogFragment uses: the user id for GroupUp users, else the phone or
     * e-mail.
     */
    private String getInviteeKey(UserItem userItem) {
        // getType must not be null. Any type other than "user" falls back to getEmailPhone.
        return userItem.getType().equals("user") ? userItem.getUserId() : userItem.getEmailPhone();
    }

    private void setAudience(boolean friendsAll, boolean prevAll, boolean likeAll, boolean availAll) {
        presenter.setFriendsAll(friendsAll);
        presenter.setPrevAll(prevAll);
        presenter.setLikeAll(likeAll);
        presenter.setAvailAll(availAll);
    }

    private void showInvitees() {
        // A map that was never created counts as zero invitees.
        int count = presenter.getInviteeMap() != null ? presenter.getInviteeMap().size() : 0;
        if (count == 0) {
            inviteesTextView.setText(R.string.new_broadcast_invite_people);
        } else {
            // Example: three invitees give new_broadcast_invited_count filled with 3.
            inviteesTextView.setText(getString(R.string.new_broadcast_invited_count, count));
        }
    }

    // ---- Cover ----

    @Override
    public ProgressImageView setPreviewImageView() {
        // MediaFragment shows the picked cover in this view, coverPreview from onCreateView.
        return coverPreview;
    }

    @Override
    public void OnImageSelected() {
        coverHint.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The same result goes to both presenters and both login features, then to MediaFragment,
        // so each can check the request code.
        presenter.onActivityResult(requestCode, resultCode);
        networkStatePresenter.onActivityResult(requestCode, resultCode);
        facebookFeature.onLoginActivityResult(requestCode, resultCode, data);
        twitterFeature.onLoginActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // A camera, gallery or GIF capture pick is loading into the preview.
        if (selectedPath != null) {
            coverHint.setVisibility(View.GONE);
        }
    }

    // ---- NewBroadcastView ----

    @Override
    public void setFABEnabled(boolean enable) {
        sendButton.setEnabled(enable);
    }

    @Override
    public void showProgress(boolean show) {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showToast(String message) {
        // Uses the application context, so the toast does not depend on the fragment staying
        // attached.
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null result means the server's answer could not be read, and nothing was stored.
     */
    @Override
    public void onGroupUpCreated(String message) {
        if (message == null) {
            showProgress(false);
            showToast(getString(R.string.gu_creation_create_error_message));
            setFABEnabled(true);
            return;
        }
        // Sharing starts before the activity finishes.
        shareCreatedGroupUp(presenter.getSelectedActivity());
        finishWithResult();
    }

    /**
     * Shares the new GroupUp on the networks whose toggles are on. The picture is the chosen cover,
     * or the user's own picture when there is none, as the feed cards share.
     */
    private void shareCreatedGroupUp(String activity) {
        // Order of choice: local path, Flickr medium URL, Giphy URL, then the user's profile
        // picture at 1200 by 1200.
        String imageUrl = selectedPath != null ? selectedPath
                : selectedFlickrPhoto != null ? selectedFlickrPhoto.getMediumUrl()
                : selectedGiphyUrl != null ? selectedGiphyUrl
                : ImageLoaderUtil.getProfileUrl(getActivity(), UserUtil.getInstance().mId, 1200, 1200, UserUtil.getInstance().imageTimestamp);
        if (shareFeature.getShareOnFacebook()) {
            // Facebook gets only the activity text, not the image.
            shareFeature.shareGroupUpOnFacebook(activity);
        }
        if (shareFeature.getShareOnTwitter()) {
            shareFeature.shareGroupUpOnTwitter(activity, imageUrl,
                    getString(R.string.new_broadcast_tweet, activity, getString(R.string.link_download)),
                    new Callback<Tweet>() {
                        @Override
                        public void success(Result<Tweet> result) {
                            // The tweet result is only logged.
                            Timber.d("Tweeted: %s", result.data.idStr);
                        }

                        @Override
                        public void failure(TwitterException e) {
                            Timber.e(e, e.getMessage());
                        }
                    });
        }
        if (shareFeature.getShareOnInstagram()) {
            shareFeature.shareGroupUpOnInstagram(activity, UserUtil.getInstance().firstName, imageUrl);
        }
    }

    @Override
    public GroupUpApplication getApplication() {
        // The cast fails if the application context is not a GroupUpApplication.
        return (GroupUpApplication) getActivity().getApplicationContext();
    }

    @Override
    public void onConnected() {
        // The send button and the offline banner always change together.
        sendButton.setEnabled(true);
        networkStateView.setVisibility(View.GONE);
    }

    @Override
    public void onNoConnection() {
        sendButton.setEnabled(false);
        networkStateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void networkAvailable() {
        // The network callbacks reuse the same two state methods.
        onConnected();
    }

    @Override
    public void networkUnavailable() {
        onNoConnection();
    }

    private void hideKeyboard(View view) {
        // HIDE_NOT_ALWAYS leaves open a keyboard that the user opened explicitly.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // ---- Lifecycle, passed on to both presenters ----

    @Override
    public void onStart() {
        // Presenters start after the fragment's own start and resume.
        super.onStart();
        presenter.onStart();
        networkStatePresenter.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
        networkStatePresenter.onResume();
    }

    @Override
    public void onPause() {
        // On the way down the presenters go first, before the superclass tears down its state.
        presenter.onPause();
        networkStatePresenter.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        presenter.onStop();
        networkStatePresenter.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The presenters are told before super.onDestroyView, while the views still exist.
        presenter.onDestroyView();
        networkStatePresenter.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.onDestroy();
        networkStatePresenter.onDestroy();
        super.onDestroy();
    }
}
