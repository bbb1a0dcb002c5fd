/*
 * Shows one user's profile: name, avatar, cover image, two counts, a day-grouped paged history
 * list, and a button that adds or removes the user from the signed-in user's notify list. onCreate
 * reads the user id from the intent, wires the adapter and endless-scroll listener, sets the
 * button's mode from local lookups and requests the first history page; onResume reloads the
 * profile each time. parseProfileResponse fills the name, Facebook id and image timestamps that
 * the image loading, notify calls, empty-message check and FacebookCoverImageTask read later.
 * historicItems is shared with the adapter and rebuilt by fetchHistory on every page, and each
 * network subscription goes to addSubscription.
 */
package com.evtetia.groupup.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.evtetia.groupup.R;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.db.contracts.NotifeeContract;
import com.evtetia.groupup.db.contracts.NotificationsContract;
import com.evtetia.groupup.interfaces.HistoryItem;
import com.evtetia.groupup.models.HistoryBroadcast;
import com.evtetia.groupup.models.Notifee;
import com.evtetia.groupup.tasks.FetchNotifyTask;
import com.evtetia.groupup.tasks.SocialHistoryTask;
import com.evtetia.groupup.ui.adapters.SocialHistoryAdapter;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.ui.widgets.EndlessRecyclerOnScrollListener;
import com.evtetia.groupup.ui.widgets.LinearLayoutManager;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.AsyncTaskTools;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.LetterTileProvider;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.Pair;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

public class PersonActivity extends RxActivity {
    /**
     * Intent extra holding the id of the user to show; it is read as a string into guId,
     * defaulting to "0" when the bundle lacks the key.
     */
    public static final String EXTRA_USER_ID = "guId";
    /**
     * Optional intent extra; a nonzero long marks that notification as read when the screen opens.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    private static final boolean TOOLBAR_IS_STICKY = true;

    /**
     * Backing list handed to SocialHistoryAdapter in onCreate, so the adapter reads this same list
     * object; fetchHistory clears and refills it with section headers, broadcasts and an optional
     * footer, and the empty-message observer checks its size.
     */
    List<HistoryItem> historicItems = new ArrayList<>();

    @Bind(R.id.toolbar)
    public Toolbar toolbar;
    @Bind(R.id.person_recyclerview)
    RecyclerView mRecyclerView;
    @Bind(R.id.add_to_notify)
    public FloatingActionButton addToNotifyButton;
    @Bind(R.id.person_profile_avatar)
    public RoundedImageView personAvatar;
    @Bind(R.id.person_name_text_view)
    public TextView personNameTextView;
    @Bind(R.id.person_created_count)
    public TextView createdView;
    @Bind(R.id.person_tagged_count)
    public TextView taggedView;
    @Bind(R.id.cover_image)
    public ImageView coverImageView;
    @Bind(R.id.endless_progress_container)
    FrameLayout endlessProgress;
    @Bind(R.id.person_empty_message)
    TextView emptyMessageView;
    @Bind(R.id.person_progres_frame_layout)
    public FrameLayout progressFrameLayout;
    @Bind(R.id.activity_person_rv_progressbar)
    ProgressBar rvProgressBar;

    /**
     * Signed-in user's id and token, copied from UserUtil in onCreate; getUserProfile sends mToken
     * and the avatar click URL uses mId.
     */
    private String mId;
    private String mToken;
    /**
     * URL-encoded username and device id, set together only when UserUtil has a username, and used
     * only as query parameters in the avatar click URL.
     */
    private String mUsername;
    private String mDeviceid;
    /**
     * Image timestamps from the profile's image_info, passed into the cover and profile image
     * URLs; a profileTimestamp of -1 turns off Glide's disk cache for the avatar.
     */
    private long coverTimestamp;
    private long profileTimestamp;


    private String userFirstName;
    private String userLastName;
    private String guId;
    /**
     * Set from the "mutual_groupup" intent extra; chooses the source value stored with notifees
     * saved after an add.
     */
    boolean fromMutualGroupUp = false;
    /**
     * Facebook id from the profile's fb_id field, used as the Graph API path by
     * FacebookCoverImageTask when the cover image fails to load.
     */
    private String userFbId = "";
    /**
     * Number of extra pages requested so far; loadMore multiplies it by
     * SocialHistoryTask.PAGINATION_LENGTH to get the start offset, so with a page length of 20 the
     * second loadMore asks from offset 40.
     */
    private int lazyLoadCounts = 0;
    SocialHistoryAdapter socialHistoryAdapter;
    /**
     * Kept as a field because fetchHistory sets its bottom-reached flag on each page and onNext
     * reads it to decide on the footer.
     */
    private EndlessRecyclerOnScrollListener scrollListener;

    /**
     * Order matters here: the layout must be set before ButterKnife.bind, and bind must run before
     * any bound view such as the toolbar is touched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        ButterKnife.bind(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        setSupportActionBar(toolbar);

        //Getting data from intent
        Intent intent = getIntent();
        // A missing intent or extras calls finish(), which does not leave onCreate, so the
        // remaining setup still runs with guId unset.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                guId = bundle.getString(EXTRA_USER_ID, "0");
                fromMutualGroupUp = bundle.getBoolean("mutual_groupup", false);
                // Read straight from the intent, which gives the same extras as the bundle; 0
                // means no notification was passed.
                long notificationId = intent.getLongExtra(EXTRA_NOTIFICATION_ID, 0);
                if (notificationId != 0) {
                    NotificationsContract.markNotificationRead(notificationId);
                }
            } else {
                finish();
            }
        } else {
            finish();
        }

        UserUtil userUtil = UserUtil.getInstance();
        mId = userUtil.mId;
        mToken = userUtil.mToken;

        // The device id is "and", then "|" encoded by URLEncoder as %7C, then the ANDROID_ID; both
        // values stay null when UserUtil has no username.
        try {
            if (userUtil.mUsername != null) {
                mUsername = URLEncoder.encode(userUtil.mUsername, "UTF-8");
                mDeviceid = "and" + URLEncoder.encode("|", "UTF-8") + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // The observer is registered before any data arrives so the first notifyDataSetChanged
        // already toggles the empty message; onDestroy unregisters it.
        socialHistoryAdapter = new SocialHistoryAdapter(this, historicItems);
        socialHistoryAdapter.registerAdapterDataObserver(adapterDataObserver);
        // The footer added at the end of the history scrolls the list back to the top when
        // clicked.
        socialHistoryAdapter.setFooterOnClickListener(new SocialHistoryAdapter.FooterOnClickListener() {
            @Override
            public void onFooterClicked() {
                mRecyclerView.scrollToPosition(0);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
        // Paging is driven only by onLoadMore, which requests the next page through loadMore;
        // onScroll does nothing.
        scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onScroll(int firstVisibleItem, int visibleItemCount) {

            }

            @Override
            public void onLoadMore(int current_page) {
                loadMore();
            }
        };
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setAdapter(socialHistoryAdapter);
        mRecyclerView.addOnScrollListener(scrollListener);
        setTitle(null);

        // Adding is the default action; the branch below swaps the icon and listener when the user
        // is already on the notify list.
        addToNotifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToNotifyList();
            }
        });

        // Facebook friends and contacts get no button: clearing the anchor (-1 is View.NO_ID)
        // stops CoordinatorLayout from placing the button by its anchor, and GONE hides it.
        if (MatchesCache.getInstance().isFBFriend(guId) || ContactsContract.isGUContact(guId)) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) addToNotifyButton.getLayoutParams();
            params.setAnchorId(-1);
            addToNotifyButton.setLayoutParams(params);
            addToNotifyButton.setVisibility(View.GONE);
        } else if (NotifeeContract.isInNotifyList(guId)) {
            addToNotifyButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_social_person_remove));
            addToNotifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromNotifyList();
                }
            });
        }
        // Offset 0 requests the first page, which is also the only fetch that updates the created
        // and tagged counts.
        fetchHistory(0);
    }

    /**
     * Reloads the profile on every resume, not only the first, so the header is refreshed after
     * returning from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getUserProfile();
    }

    /**
     * Balances the registration in onCreate so the adapter no longer holds the observer, which
     * references this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        socialHistoryAdapter.unregisterAdapterDataObserver(adapterDataObserver);
    }

    /**
     * Reports RESULT_OK with shouldRefresh false to the caller before closing; the home item in
     * onOptionsItemSelected returns the same result.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("shouldRefresh", false);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Only the toolbar home item is handled; any other item returns false so it is not consumed
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("shouldRefresh", false);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                return true;
        }
        return false;
    }

    /**
     * Shows the progress overlay, loads the profile for guId and parses it inside map, so the
     * profile fields are written before onNext hands the result to profilePostExecute on the main
     * thread. On error only a log entry is written and the overlay stays visible.
     */
    private void getUserProfile() {
        progressFrameLayout.setVisibility(View.VISIBLE);
        Api api = ApiUtil.getApi(this);
        Observable<String> stringObservable = api.getUserProfile(guId, UserUtil.getInstance().getAuthMap(), mToken)
                .map(new Func1<retrofit.client.Response, String>() {

                    @Override
                    public String call(retrofit.client.Response response) {
                        // Yields "ok" or null: null covers a missing response and any parse
                        // failure, and profilePostExecute shows an error toast for it.
                        if (response != null) {
                            String stringReponse = ApiUtil.toString(response);
                            String result = parseProfileResponse(stringReponse);
                            if (result != null) {
                                return result;
                            }
                        }
                        return null;
                    }
                });
        Subscription subscription = stringObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(String result) {
                        profilePostExecute(result);
                    }
                });
        addSubscription(subscription);
    }

    /**
     * result can only be "ok" or null, because parseProfileResponse returns null for any other
     * value. On "ok" the header is filled from the fields parsed earlier and the overlay hidden;
     * on null a toast is shown and the overlay stays.
     */
    private void profilePostExecute(String result) {
        if (result != null) {
            if (result.equals("ok")) {

                // A name field absent from the response keeps its earlier value, null on the first
                // load, which the concatenation prints as "null".
                personNameTextView.setText(userFirstName + " " + userLastName);
                String profileURL = ImageLoaderUtil.getProfileUrl(this, guId, 600, 600, profileTimestamp);
                final String coverURL = ImageLoaderUtil.getCoverUrl(this, guId, coverTimestamp);
                // If the cover URL fails, the listener starts FacebookCoverImageTask as a fallback
                // and returns false so Glide still handles the failure itself; the click-through
                // to the full-screen viewer is set only once this cover has loaded.
                Glide.with(this)
                        .load(coverURL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Do the Facebook Cover Image request
                                AsyncTaskTools.execute(new FacebookCoverImageTask(PersonActivity.this));
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                coverImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(PersonActivity.this, ImageViewer.class);
                                        intent.putExtra("url", new String[]{coverURL});
                                        startActivity(intent);
                                    }
                                });
                                return false;
                            }
                        })
                        .into(coverImageView);

                // The letter tile built from the name and guId serves as both placeholder and
                // error image while the profile photo loads.
                LetterTileProvider tileProvider = new LetterTileProvider(this);
                Bitmap letterTile = tileProvider.getLetterTile(userFirstName, userLastName, guId);
                Drawable bitmapDrawable = new BitmapDrawable(getResources(), letterTile);
                BitmapRequestBuilder<String, Bitmap> requestBuilder =
                        Glide.with(this)
                                .load(profileURL)
                                .asBitmap()
                                .placeholder(bitmapDrawable)
                                .error(bitmapDrawable)
                                .listener(new RequestListener<String, Bitmap>() {
                                    // Returning true tells Glide the failure is handled, so the
                                    // tile set here is what stays in the avatar.
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                        LetterTileProvider tileProvider = new LetterTileProvider(PersonActivity.this);
                                        Bitmap letterTile = tileProvider.getLetterTile(userFirstName, userLastName, guId);
                                        personAvatar.setImageBitmap(letterTile);
                                        return true;
                                    }
                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        return false;
                                    }
                                });
                // A timestamp of -1 keeps the avatar out of Glide's disk cache, so it is neither
                // read from nor written to disk.
                if (profileTimestamp == -1) {
                    requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
                }
                requestBuilder.into(personAvatar);
                // Profile Image click through to ImageViewer
                personAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String profileURL = ApiUtil.getEndpoint(PersonActivity.this) + "/Backender/resources/user/profileimage/" + guId + "?id=" + mId + "&username=" + mUsername + "&deviceid=" + mDeviceid + "&height=600" + "&width=600" + "&timestamp=" + profileTimestamp;
                        Intent intent = new Intent(PersonActivity.this, ImageViewer.class);
                        intent.putExtra("url", new String[]{profileURL});
                        startActivity(intent);
                    }
                });
            }
            progressFrameLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns "ok" only when the top-level result field equals "ok", and null for any other value
     * or for unparsable JSON. As a side effect it stores the name, Facebook id and image
     * timestamps; each is read in its own try, except the two timestamps which share one, so a
     * missing field leaves only its own value unchanged and does not stop the "ok" result.
     */
    @Nullable
    private String parseProfileResponse(String stringReponse) {
        JSONObject response;
        try {
            response = new JSONObject(stringReponse);
            if (response != null) {
                Timber.d("Profile Response: %s", response);
                try {
                    String str = response.getString("result");
                    if (!str.equals("ok")) {
                        return null;
                    }
                    // A missing profile object throws here, and the inner catch lets the method
                    // fall through to return null.
                    JSONObject profile = response.getJSONObject("profile");
                    if (profile != null) {
                        try {
                            userFirstName = profile.getString("first_name");
                        } catch (JSONException ex) {
                        }
                        try {
                            userLastName = profile.getString("last_name");
                        } catch (JSONException ex) {
                        }

                        try {
                            // fb_id is read as a number and stored as decimal text for the Graph
                            // request path.
                            userFbId = String.valueOf(profile.getLong("fb_id"));
                            Timber.d("FB ID %s", userFbId);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        // If cover_image_ts is missing, user_image_ts is not read either and both
                        // keep their earlier values; getInt values are widened into the long
                        // fields.
                        try {
                            JSONObject imageInfo = profile.getJSONObject("image_info");
                            coverTimestamp = imageInfo.getInt("cover_image_ts");
                            profileTimestamp = imageInfo.getInt("user_image_ts");
                        } catch (JSONException ex) {
                        }
                    }
                    return str;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * The counter is incremented before use, so the first call asks for offset PAGINATION_LENGTH,
     * right after the first page at 0. The paging spinner shown here is hidden by fetchHistory's
     * onCompleted or onError.
     */
    private void loadMore() {
        lazyLoadCounts++;
        endlessProgress.setVisibility(View.VISIBLE);
        fetchHistory(lazyLoadCounts * SocialHistoryTask.PAGINATION_LENGTH);
    }

    /**
     * Sends a body of the form {id, username, deviceid, notifylist:[{uid, source}]}; inside map
     * each returned notifee is saved locally and the notify list refreshed, then the main-thread
     * subscriber shows a toast and switches the button to remove mode. The overlay is hidden on
     * both success and error.
     */
    private void addToNotifyList() {
        if (progressFrameLayout != null)
            progressFrameLayout.setVisibility(View.VISIBLE);
        try {
            JSONObject notifyObject = new JSONObject();
            notifyObject.put("id", UserUtil.getInstance().mId);
            notifyObject.put("username", UserUtil.getInstance().mUsername);
            // The device id goes into a JSON body here, so "|" is left unencoded, unlike
            // mDeviceid.
            notifyObject.put("deviceid", "and|" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

            JSONArray notifyArray = new JSONArray();
            JSONObject user = new JSONObject();
            user.put("uid", guId);
            // The request always reports the profile source; the stored source below can differ
            // when the screen was opened from a mutual group.
            user.put("source", USER_SOURCE.SourceViaProfile.getValue());
            notifyArray.put(user);

            notifyObject.put("notifylist", notifyArray);
            Timber.d("Add To Notify Request: %s", notifyObject.toString());

            Api api = ApiUtil.getApi(getApplicationContext());
            Subscription subscription = api.addNotifyList(new TypedJsonString(notifyObject.toString()), UserUtil.getInstance().mToken)
                    .map(new Func1<retrofit.client.Response, Boolean>() {
                        @Override
                        public Boolean call(retrofit.client.Response response) {
                            if (response != null) {
                                String stringResponse = ApiUtil.toString(response);
                                try {
                                    JSONObject notifyResponse = new JSONObject(stringResponse);
                                    if (notifyResponse != null) {
                                        Timber.d("Add To notify Response: %s", notifyResponse.toString());
                                        String resultString = notifyResponse.getString("result");
                                        boolean result = resultString.equals("ok");
                                        JSONArray resultsArray = notifyResponse.getJSONArray("results");
                                        ArrayList<Notifee> notifees = new ArrayList<>();
                                        // Each entry of results is stored with this screen's first
                                        // and last name and a creation time in seconds; a missing
                                        // uid or notifiee_id throws and makes the call return
                                        // false, with nothing saved, because addNotifyList runs
                                        // only after the loop.
                                        for (int i = 0; i < resultsArray.length(); i++) {
                                            JSONObject notifee = resultsArray.getJSONObject(i);
                                            String uid = String.valueOf(notifee.getLong("uid"));
                                            String notifieeId = String.valueOf(notifee.getLong("notifiee_id"));
                                            int source = fromMutualGroupUp ? USER_SOURCE.SourceAddedMutually.getValue() : USER_SOURCE.SourceViaProfile.getValue();
                                            Notifee notifeeObj = new Notifee(uid, userFirstName, userLastName, notifieeId, source);
                                            notifeeObj.setCreatedStamp(System.currentTimeMillis() / 1000);
                                            notifees.add(notifeeObj);
                                        }
                                        // Saving happens before the result value is returned, so
                                        // entries are stored even when result is not "ok".
                                        NotifeeContract.addNotifyList(notifees);
                                        FetchNotifyTask.fetchNotifyList(getApplicationContext());
                                        return result;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                            return false;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.d(e, e.getMessage());
                            Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                            if (progressFrameLayout != null)
                                progressFrameLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(Boolean result) {
                            // The button switches to remove mode whenever onNext runs, whether or
                            // not result is true.
                            if (!result) {
                                Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), String.format("%s was added as a friend", userFirstName), Toast.LENGTH_SHORT).show();
                            }
                            if (addToNotifyButton != null) {
                                addToNotifyButton.setImageDrawable(ContextCompat.getDrawable(PersonActivity.this, R.drawable.ic_social_person_remove));
                                addToNotifyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        removeFromNotifyList();
                                    }
                                });
                            }
                            if (progressFrameLayout != null)
                                progressFrameLayout.setVisibility(View.GONE);
                        }
                    });
            addSubscription(subscription);
        } catch (JSONException e) {
        }
    }

    /**
     * Mirrors addToNotifyList with the removal endpoint: notifylist holds the bare user id as a
     * number, and once the response parses the user is removed locally before the button returns
     * to add mode.
     */
    public void removeFromNotifyList() {
        if (progressFrameLayout != null)
            progressFrameLayout.setVisibility(View.VISIBLE);
        try {
            JSONObject notifyObject = new JSONObject();
            notifyObject.put("id", UserUtil.getInstance().mId);
            notifyObject.put("username", UserUtil.getInstance().mUsername);
            notifyObject.put("deviceid", "and|" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

            JSONArray notifyArray = new JSONArray();
            // guId must be numeric text in int range; otherwise Integer.valueOf throws
            // NumberFormatException, which the JSONException handler below does not catch.
            int value = Integer.valueOf(guId);
            notifyArray.put(value);

            notifyObject.put("notifylist", notifyArray);
            Timber.d("Remove From Notify Request: %s", notifyObject.toString());

            Api api = ApiUtil.getApi(getApplicationContext());
            Subscription subscription = api.removeNotifyList(new TypedJsonString(notifyObject.toString()), UserUtil.getInstance().mToken)
                    .map(new Func1<retrofit.client.Response, Boolean>() {
                        @Override
                        public Boolean call(retrofit.client.Response response) {
                            if (response != null) {
                                String stringResponse = ApiUtil.toString(response);
                                try {
                                    JSONObject notifyResponse = new JSONObject(stringResponse);
                                    Timber.d("Remove From notify Response: %s", notifyResponse.toString());
                                    String resultString = notifyResponse.getString("result");
                                    boolean result = resultString.equals("ok");
                                    // The local entry is removed once the response has a result
                                    // field, whatever its value.
                                    NotifeeContract.removeFromNotifyList(guId);
                                    return result;
                                } catch (JSONException e) {
                                }
                            }
                            return false;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.d(e, e.getMessage());
                            Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                            if (progressFrameLayout != null)
                                progressFrameLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(Boolean result) {
                            if (!result) {
                                Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), String.format("%s was removed as a friend", userFirstName), Toast.LENGTH_SHORT).show();
                            }
                            if (addToNotifyButton != null) {
                                addToNotifyButton.setImageDrawable(ContextCompat.getDrawable(PersonActivity.this, R.drawable.ic_social_person_add));
                                addToNotifyButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        addToNotifyList();
                                    }
                                });
                            }
                            if (progressFrameLayout != null)
                                progressFrameLayout.setVisibility(View.GONE);
                        }
                    });
            addSubscription(subscription);
        } catch (JSONException e) {
        }
    }

    /**
     * Requests one history page from startPosition and, inside map, turns it into the whole list
     * to show: a section header for each day followed by that day's broadcasts, newest first. A
     * later page is merged with the broadcasts already shown, so onNext replaces historicItems
     * instead of appending. Because observeOn comes after map, map is not bound to the main
     * thread, which is why the counts are posted with runOnUiThread.
     */
    public void fetchHistory(final int startPosition) {
        final Context context = getApplicationContext();
        Subscription subscription = SocialHistoryTask.executePersonHistory(context, startPosition, guId)
                .map(new Func1<Pair<HashMap<String, Integer>, List<HistoryBroadcast>>, List<HistoryItem>>() {
                    @Override
                    public List<HistoryItem> call(final Pair<HashMap<String, Integer>, List<HistoryBroadcast>> historyPair) {
                        // Only the first page updates the created and tagged counts; stats.get
                        // returns null for a missing key, which is shown as "null".
                        if (startPosition == 0) {
                            PersonActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, Integer> stats = historyPair.getLeft();
                                    createdView.setText(String.valueOf(stats.get("gus_created")));
                                    taggedView.setText(String.valueOf(stats.get("gus_tagged")));
                                }
                            });
                        }
                        List<HistoryBroadcast> updateBroadcasts = historyPair.getRight();
                        // An empty page marks the bottom as reached, and onNext then appends the
                        // footer.
                        scrollListener.setBottomReached((updateBroadcasts.size() <= 0));

                        List<HistoryItem> items = new ArrayList<HistoryItem>();
                        // Sorts newest first; comparing instead of subtracting avoids overflow
                        // with long timestamps.
                        Collections.sort(updateBroadcasts, new Comparator<HistoryBroadcast>() {
                            @Override
                            public int compare(HistoryBroadcast lhs, HistoryBroadcast rhs) {
                                long t1 = lhs.getEventTimestamp();
                                long t2 = rhs.getEventTimestamp();
                                return t2 > t1 ? 1 : t2 < t1 ? -1 : 0;
                            }
                        });
                        // LinkedHashMap keeps days in the order first seen, so the sorted order
                        // carries over to the section order.
                        Map<String, ArrayList<HistoryItem>> map = new LinkedHashMap<String, ArrayList<HistoryItem>>();

                        // One Date is reused for every conversion; event timestamps are in
                        // seconds, hence the multiply by 1000. The formatter uses the device's
                        // default locale and time zone, so grouping follows local days.
                        Date date = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");

                        // Add existing history to map if not first fetch
                        if (startPosition != 0) {
                            for (int i = 0; i < historicItems.size(); i++) {
                                HistoryItem item = historicItems.get(i);
                                if (item.getType() == HistoryItem.TYPE_BROADCAST) {
                                    HistoryBroadcast b = (HistoryBroadcast) item;
                                    date.setTime(b.getEventTimestamp() * 1000L);
                                    String datefomatted = formatter.format(date);
                                    if (map.containsKey(datefomatted)) {
                                        ArrayList<HistoryItem> array = map.get(datefomatted);
                                        array.add(b);
                                    } else {
                                        ArrayList<HistoryItem> array = new ArrayList<HistoryItem>();
                                        array.add(b);
                                        map.put(datefomatted, array);
                                    }
                                }
                            }
                        }

                        // Add fetched events to map
                        for (int i = 0; i < updateBroadcasts.size(); i++) {
                            HistoryBroadcast b = updateBroadcasts.get(i);
                            date.setTime(b.getEventTimestamp() * 1000L);
                            String datefomatted = formatter.format(date);
                            if (map.containsKey(datefomatted)) {
                                ArrayList<HistoryItem> array = map.get(datefomatted);
                                array.add(b);
                            } else {
                                ArrayList<HistoryItem> array = new ArrayList<HistoryItem>();
                                array.add(b);
                                map.put(datefomatted, array);
                            }
                        }
                        // Example: broadcasts b1 and b2 on one day and b3 on the day before give
                        // [header(day1), b1, b2, header(day2), b3].
                        Iterator iterator = map.keySet().iterator();

                        // Build view type list items from map
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            SocialHistoryAdapter.HistorySection historySection = new SocialHistoryAdapter.HistorySection(key);
                            items.add(historySection);
                            ArrayList<HistoryItem> array = map.get(key);
                            items.addAll(array);
                        }
                        return items;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<HistoryItem>>() {
                    // Hides the paging spinner, which only loadMore makes visible.
                    @Override
                    public void onCompleted() {
                        if (endlessProgress.getVisibility() == View.VISIBLE) {
                            endlessProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.d(e, e.getMessage());
                        if (endlessProgress.getVisibility() == View.VISIBLE) {
                            endlessProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNext(List<HistoryItem> historyBroadcasts) {
                        // The initial list spinner is hidden once the first page is delivered.
                        if (rvProgressBar.getVisibility() != View.GONE) {
                            rvProgressBar.setVisibility(View.GONE);
                        }
                        // The list is cleared and refilled in place because the adapter holds this
                        // same list object.
                        historicItems.clear();
                        // Add an additional open profile footer view
                        if (scrollListener.isBottomReached()) {
                            historyBroadcasts.add(new SocialHistoryAdapter.HistoryFooter());
                        }
                        historicItems.addAll(historyBroadcasts);
                        socialHistoryAdapter.notifyDataSetChanged();
                    }
                });
        addSubscription(subscription);
    }

    // Adapter Observer for toggling the empty history message
    RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            check();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            check();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            check();
        }

        // Counts everything in historicItems, section headers and footer included, and fills the
        // message with userFirstName as it stands at the time of the change.
        void check() {
            if (historicItems.size() == 0) {
                emptyMessageView.setText(String.format(getString(R.string.person_empty_message_string), userFirstName));
                if (emptyMessageView.getVisibility() != View.VISIBLE) {
                    emptyMessageView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyMessageView.getVisibility() != View.GONE) {
                    emptyMessageView.setVisibility(View.GONE);
                }
            }
        }
    };


    /**
     * Fallback for a failed cover load: fetches the user's Facebook cover URL through the Graph
     * API in the background and, if one is found, loads it into the cover view with a
     * click-through to the viewer.
     */
    public class FacebookCoverImageTask extends AsyncTask<String, Void, String> {

        Context context;

        public FacebookCoverImageTask(Context ctx) {
            this.context = ctx;
        }

        /**
         * Needs a current Facebook access token, otherwise returns null. executeAndWait runs the
         * request on this background thread; the callback stores the URL in a one-element array
         * because an inner class cannot assign a local, and the array is read after the call
         * returns. The result stays null when the response lacks cover or source.
         */
        @Override
        protected String doInBackground(String... params) {
            String FB_COVER_ENDPOINT = "/";
            AccessToken at = AccessToken.getCurrentAccessToken();
            final String[] coverUrl = {null};
            if (at != null) {
                Bundle parameters = new Bundle();
                parameters.putString("fields", "cover");
                GraphRequest fbRequest = new GraphRequest(at, FB_COVER_ENDPOINT + userFbId, parameters, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            try {
                                JSONObject responseJsonObject = response.getJSONObject();
                                if (responseJsonObject != null) {
                                    Timber.d("FB Cover JSON response: %s", response.getRawResponse());
                                    JSONObject coverObject = responseJsonObject.getJSONObject("cover");
                                    coverUrl[0] = coverObject.getString("source");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                fbRequest.executeAndWait();
                Timber.d("FB COVER API: %s", fbRequest.getVersion());
                return coverUrl[0];
            }
            return null;
        }

        /**
         * Runs on the main thread; findViewById returns the same view as coverImageView, and the
         * click opens the viewer through the task's context, the activity passed in.
         */
        @Override
        protected void onPostExecute(final String coverUrl) {
            super.onPostExecute(coverUrl);
            if (coverUrl != null) {
                Glide.with(PersonActivity.this).load(coverUrl).asBitmap().into(coverImageView);
                View clickThrough = findViewById(R.id.cover_image);
                clickThrough.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageViewer.class);
                        intent.putExtra("url", new String[]{coverUrl});
                        context.startActivity(intent);
                    }
                });
            }
        }
    }
}
