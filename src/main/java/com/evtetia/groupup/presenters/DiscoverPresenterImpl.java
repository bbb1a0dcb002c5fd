/*
 * Drives the discover grid. On creation or refresh it fetches status ids for the user's latitude
 * and longitude, then loads their item details in pages of 25 and hands the growing list to the
 * view. The first id of each fetch is compared with one kept in default shared preferences to show
 * or hide a new-content badge, and that id is saved only while the tab is selected. Lazy loading
 * advances a shared offset that a failed page load can roll back. Hearting posts a like and, on
 * success, records it in two local contracts.
 */
package com.evtetia.groupup.presenters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evtetia.groupup.beans.DiscoverItem;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.DiscoverContract;
import com.evtetia.groupup.tasks.DiscoverTask;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.ui.views.DiscoverView;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class DiscoverPresenterImpl implements DiscoverPresenter {
    /**
     * Offsets grow by this step, so pages start at 0, 25, 50 and so on.
     */
    public static final int DISCOVER_ITEMS_PER_PAGE = 25;
    /**
     * Key for the first id that was current while the tab was selected; the badge is compared
     * against it.
     */
    private static final String PREFS_LAST_INITIAL_ID = "pref_last_initial_id";
    DiscoverView view;
    DiscoverTask task;
    /**
     * Ordered ids from the latest fetch; each page is a slice of this list.
     */
    ArrayList<Long> discoverIds = new ArrayList<>();
    /**
     * Items gathered so far; this same list instance is passed to the view on every update.
     */
    ArrayList<DiscoverItem> discoverItems = new ArrayList<>();
    /**
     * Offset of the most recently requested page. It is raised by onLazyLoad, reset by refresh and
     * lowered again by a failed page.
     */
    int currentDiscoverCount = 0;
    /**
     * Read by the id-fetch callback to decide whether the new first id may be saved at once.
     */
    boolean isTabSelected = false;
    /**
     * First id of the latest non-empty fetch, or 0 before one arrives.
     */
    long initialId = 0;

    public DiscoverPresenterImpl(DiscoverView view, DiscoverTask task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void onCreate() {
        fetchDiscoverIds();
    }

    private void fetchDiscoverIds() {
        UserUtil userUtil = UserUtil.getInstance();
        Api api = ApiUtil.getApi(view.getContext());
        Map<String, String> headers = userUtil.getAuthMap();
        Map<String, String> coords = new HashMap<>();
        coords.put("latitude", String.valueOf(userUtil.lat));
        coords.put("longitude", String.valueOf(userUtil.lng));
        Observable<List<Long>> discoverIdObservable = task.fetchDiscoverIds(api, headers, coords, userUtil.mToken);
        // Results are delivered on the main thread so the callbacks can touch the view, and the
        // subscription is handed to the view at the end of the method.
        Subscription subscription = discoverIdObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<Long>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());

                    }

                    @Override
                    public void onNext(List<Long> ids) {
                        // Nothing to discover: the grid is emptied, which also stops the refresh
                        // spinner, and paging stops.
                        if (ids.isEmpty()) {
                            discoverIds.clear();
                            discoverItems.clear();
                            view.setDiscoverData(discoverItems);
                            view.markDiscoverBottomReached(true);
                            return;
                        }
                        // The first id serves as the marker of the newest content. For example, if
                        // the saved id is 40 and this fetch starts with 42, the badge is shown.
                        initialId = ids.get(0);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                        long lastInitialId = preferences.getLong(PREFS_LAST_INITIAL_ID, 0);

                        if (initialId != lastInitialId) {
                            view.showNewContentBadge(true);

                            // While the tab is hidden the id is not saved, so the badge stays
                            // until onTabSelected(true) stores it.
                            if (isTabSelected) {
                                preferences.edit().putLong(PREFS_LAST_INITIAL_ID, initialId).apply();
                            }
                        } else {
                            view.showNewContentBadge(false);
                        }

                        // The id list is replaced rather than merged, and loading starts at offset
                        // 0 so that page's results replace the old items.
                        discoverIds.clear();
                        discoverIds.addAll(ids);
                        loadDiscoverItems(0);
                    }
                });

        view.addSubscription(subscription);
    }

    @Override
    public void onActivityCreated() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // The view is released here, and later callbacks use this field.
        view = null;
    }

    @Override
    public void onOptionItemSelected(int itemId) {
        // no-op
    }

    @Override
    public void onDestroyView() {
        // no-op
    }

    @Override
    public void onRefreshTriggered() {
        // Resetting the offset means the next lazy load after the refresh asks for offset 25
        // again.
        currentDiscoverCount = 0;
        fetchDiscoverIds();
    }

    /**
     * The parameter shadows the field; the callbacks use it to know which page they belong to.
     */
    private void loadDiscoverItems(final int currentDiscoverCount) {
        ArrayList<Long> discoverItemIds = new ArrayList<>();
        // Takes ids from the offset up to 25 ids or the end of the list. With 60 ids and offset
        // 50, indices 50 to 59 give 10 ids.
        for (int i = currentDiscoverCount, len = discoverIds.size();
             i < len && i < currentDiscoverCount + DISCOVER_ITEMS_PER_PAGE;
             i++) {
            long statusId = discoverIds.get(i);
            discoverItemIds.add(statusId);
        }

        // An empty slice means the offset is past the last id, so no request is made and the
        // bottom is flagged.
        if (discoverItemIds.size() != 0) {
            Observable<List<DiscoverItem>> discoverItemObservable = task.fetchDiscoverItems(view.getApplication(), discoverItemIds, UserUtil.getInstance().mToken);
            Subscription subscription = discoverItemObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<DiscoverItem>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, e.getMessage());
                            // The rollback applies only to pages after the first, and only if no
                            // later page has moved the counter since. For example, if page 50
                            // fails while the counter is still 50, it drops to 25 so the next lazy
                            // load asks for 50 again.
                            if (currentDiscoverCount > 0 && DiscoverPresenterImpl.this.currentDiscoverCount == currentDiscoverCount) {
                                DiscoverPresenterImpl.this.currentDiscoverCount -= DISCOVER_ITEMS_PER_PAGE;
                            }
                            view.showEndlessProgress(false);
                        }

                        @Override
                        public void onNext(List<DiscoverItem> discoverItems) {
                            // An empty page means nothing more is available.
                            if (discoverItems.size() == 0) {
                                view.markDiscoverBottomReached(true);
                            } else {
                                // Page 0 replaces the grid contents, while later pages append to
                                // them.
                                if (currentDiscoverCount == 0) {
                                    DiscoverPresenterImpl.this.discoverItems.clear();
                                }

                                DiscoverPresenterImpl.this.discoverItems.addAll(discoverItems);
                                view.setDiscoverData(DiscoverPresenterImpl.this.discoverItems);
                            }
                            // The endless-progress indicator is hidden whether or not the page
                            // brought items.
                            view.showEndlessProgress(false);
                        }
                    });
            view.addSubscription(subscription);
        } else {
            view.markDiscoverBottomReached(true);
            view.showEndlessProgress(false);
        }
    }

    @Override
    public void onItemHearted(final DiscoverItem discoverItem) {
        // Only the status id is used from the hearted item.
        likeGroupUp(discoverItem.getStatusId());
    }

    public void likeGroupUp(final long statusId) {
        // The request body carries the current user's id, username and device id.
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("id", UserUtil.getInstance().mId);
            parameters.put("username", UserUtil.getInstance().mUsername);
            parameters.put("deviceid", UserUtil.getInstance().deviceId);
        } catch (JSONException e) {
        }
        TypedJsonString typedJSON = new TypedJsonString(parameters.toString());
        Context context = view.getContext();
        // The like is sent only when the view's context is an RxActivity, because that activity
        // keeps the subscription; otherwise nothing is sent.
        if (context instanceof RxActivity) {
            RxActivity activity = (RxActivity) context;
            Api api = ApiUtil.getApi(view.getApplication());
            Subscription subscription = api.likeStatus(statusId, typedJSON, UserUtil.getInstance().mToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(Response response) {
                            // The like is recorded locally for this status and the current user in
                            // both contracts. The in-memory item is changed only by
                            // setStatusLiked.
                            BroadcastContract.markLike(statusId, UserUtil.getInstance().mId);
                            DiscoverContract.markLike(statusId, UserUtil.getInstance().mId);

                        }
                    });
            activity.addSubscription(subscription);
        }
    }

    @Override
    public void setStatusLiked(long statusId) {
        // Linear scan: the first item with a matching status id is marked liked and its index is
        // passed to the view; if no item matches, nothing happens.
        for (int i = 0, len = discoverItems.size(); i < len; i++) {
            DiscoverItem item = discoverItems.get(i);
            if (item.getStatusId() == statusId) {
                item.setLiked(true);
                view.onStatusLiked(i);
                break;
            }
        }
    }

    @Override
    public void onLazyLoad() {
        // The offset is advanced before loading, for example from 0 to 25, so the next page begins
        // right after the previous one.
        currentDiscoverCount += DISCOVER_ITEMS_PER_PAGE;
        loadDiscoverItems(currentDiscoverCount);
    }

    @Override
    public void onTabSelected(boolean isSelected) {
        // The flag is stored for later id fetches, which also check it.
        isTabSelected = isSelected;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        long lastInitialId = preferences.getLong(PREFS_LAST_INITIAL_ID, 0);

        // When the tab becomes selected and the first id differs from the saved one, the current
        // first id is saved, so the next fetch that starts with the same id hides the badge.
        if (initialId != lastInitialId) {
            if (isSelected) {
                preferences.edit().putLong(PREFS_LAST_INITIAL_ID, initialId).apply();
            }
        }
    }
}
