/*
 * Drives the social history screen for the signed-in user. It asks a server task for a page of
 * history and profile counts, then rebuilds the whole list from the local history table, grouped
 * into dated sections. That list lives in historicItems. The same instance is passed to the view
 * and is changed in place by removals and by photo uploads. Tag removal and GroupUp deletion call
 * the API and take the row out of the list at once. uploadImage sends a local file, or a Flickr or
 * Giphy URL, and unless it is a cover, sendCommentPhoto posts it as an image comment, stores it
 * locally and adds it to the row's carousel. Every subscriber receives its results on the main
 * thread.
 */
package com.evtetia.groupup.presenters;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.beans.ImageCarouselAddItem;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.events.CommentEvent;
import com.evtetia.groupup.interfaces.HistoryItem;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.HistoryBroadcast;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.tasks.SocialHistoryTask;
import com.evtetia.groupup.ui.adapters.ImageCarouselAdapter;
import com.evtetia.groupup.ui.adapters.SocialHistoryAdapter;
import com.evtetia.groupup.ui.views.HistoryView;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ImageServices;
import com.evtetia.groupup.utils.NetworkFunctions;
import com.evtetia.groupup.utils.Pair;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class HistoryPresenterImpl implements HistoryPresenter {

    /**
     * Set by the constructor and cleared in onDestroy; every other method reaches the screen, its
     * Application and its subscription list through it.
     */
    public HistoryView view;
    /**
     * Rows handed to the view: section headers, broadcasts and, when the view reports the bottom
     * is reached, a footer. fetchHistory and updateHistory refill it in place, removeHistoryItem
     * removes from it, and sendCommentPhoto edits a broadcast inside it, so the same instance is
     * passed to setHistoryItems every time.
     */
    List<HistoryItem> historicItems = new ArrayList<>();
    /**
     * Number of lazy loads since the last refresh from the top; onLazyLoad multiplies it by the
     * page length to get the next offset, and fetchHistory(0) sets it back to 0.
     */
    private int lazyLoadCounts = 0;
    private Api api;

    /**
     * Attached to each broadcast's carousel adapter in loadHistory, so a tap on the add tile
     * forwards that broadcast's status id to the view.
     */
    ImageCarouselAdapter.AddPhotoClickListener addPhotoClickListener = new ImageCarouselAdapter.AddPhotoClickListener() {
        @Override
        public void onAddPhotoClicked(long statusId) {
            view.onAddPhotoToCarousel(statusId);
        }
    };

    public HistoryPresenterImpl(HistoryView historyView) {
        view = historyView;
        // The API client comes from the view's Application, so the view must be able to supply it
        // when the presenter is built.
        this.api = ApiUtil.getApi(historyView.getApplication());
    }

    @Override
    public void onCreate() {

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
        // Callbacks that arrive after this point dereference view without a null check, except
        // those in sendCommentPhoto and the remote image upload in uploadImage.
        view = null;
    }

    @Override
    public void onOptionItemSelected(int item) {

    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void removeHistoryItem(int position) {
        // position must be a valid index of historicItems; the view is told after each removal,
        // together with the new size.
        historicItems.remove(position);
        view.onGroupUpDeleted(position, historicItems.size());

        // Removing the first row leaves no header above it to check. Otherwise, for [header A,
        // item1, header B, item2] with position 1 the list becomes [header A, header B, item2].
        // The row above is a header and the row now at position 1 is another header, so header A
        // at 0 is removed too, leaving [header B, item2].
        if (position != 0) {
            boolean isHeaderAbove, isSectionEmpty;

            HistoryItem historyItem = historicItems.get(position - 1);

            // Type 0 marks a section header; drop it when it no longer has items below it
            isHeaderAbove = historyItem.getType() == 0;
            // The section is empty when the removed row was the last in the list, or when the row
            // that moved into its place starts the next section.
            isSectionEmpty = position > historicItems.size() - 1 || historicItems.get(position).getType() == 0;

            if (isHeaderAbove && isSectionEmpty) {
                historicItems.remove(position - 1);
                view.onGroupUpDeleted(position - 1, historicItems.size());
            }
        }
    }

    @Override
    public void fetchHistory(final int startPosition) {
        // Only a refresh from the top turns on the refreshing indicator; both indicators are
        // turned off when the stream completes or fails.
        if (startPosition == 0) {
            view.setRefreshing(true);
        }

        // The task gets the offset and the current user id and emits a map of counters. The map
        // step comes before observeOn, so it runs on whatever thread the task emits on. It returns
        // the list rebuilt from the local table, not just the new page.
        Subscription subscription = SocialHistoryTask.execute(view.getApplication(), startPosition, UserUtil.getInstance().mId)
                .map(new Func1<HashMap<String, Integer>, List<HistoryItem>>() {
                    @Override
                    public List<HistoryItem> call(HashMap<String, Integer> stats) {
                        // A refresh from the top resets the view's lazy-loading state and the page
                        // counter. A later page with gus_returned of 0 or less tells the view
                        // there is nothing more to load. Each lookup unboxes an Integer, so a
                        // missing key throws and the error reaches onError.
                        if (startPosition == 0) {
                            view.resetLazyLoading();
                            lazyLoadCounts = 0;
                        } else {
                            int gusReturned = stats.get("gus_returned");

                            Timber.d("GUs Returned: %d", gusReturned);

                            if (gusReturned <= 0) {
                                view.setLazyLoadingState(true);
                            }
                        }

                        int gusCreated = stats.get("gus_created"),
                                gusTagged = stats.get("gus_tagged");

                        view.setProfileStats(gusCreated, gusTagged);

                        return loadHistory();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<HistoryItem>>() {
                    @Override
                    public void onCompleted() {
                        view.setRefreshing(false);
                        view.showEndlessProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.d(e, e.getMessage());
                        view.setRefreshing(false);
                        view.showEndlessProgress(false);
                    }

                    @Override
                    public void onNext(List<HistoryItem> historyItems) {
                        // The field is refilled rather than replaced so the instance given to the
                        // view stays the same. The footer is appended to the new list before
                        // copying, so it always ends up last.
                        historicItems.clear();
                        if (view.isBottomReached()) {
                            historyItems.add(new SocialHistoryAdapter.HistoryFooter());
                        }
                        historicItems.addAll(historyItems);

                        view.setHistoryItems(historicItems);
                    }
                });

        // The presenter keeps no reference of its own to this subscription; it is only handed to
        // the view.
        view.addSubscription(subscription);
    }

    @Override
    public void updateHistory() {

        // Rebuilds the list from the local history table alone: no server call, no profile counts
        // and no footer. loadHistory runs on the io scheduler.
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<HistoryItem>>() {
            @Override
            public void call(Subscriber<? super List<HistoryItem>> subscriber) {
                subscriber.onNext(loadHistory());
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<HistoryItem>>() {
                    @Override
                    public void onCompleted() {
                        view.setRefreshing(false);
                        view.showEndlessProgress(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.d(e, e.getMessage());
                        view.setRefreshing(false);
                        view.showEndlessProgress(false);
                    }

                    @Override
                    public void onNext(List<HistoryItem> historyItems) {
                        historicItems.clear();
                        historicItems.addAll(historyItems);

                        view.setHistoryItems(historicItems);
                    }
                });


        view.addSubscription(subscription);
    }

    /**
     * Reads every row of the history table into broadcasts and groups them by calendar day of the
     * event time. It returns a header followed by that day's items, in the cursor's row order. An
     * empty table gives an empty list. The cursor is closed once all rows are read.
     */
    @SuppressWarnings("unchecked")
    private List<HistoryItem> loadHistory() {
        List<HistoryBroadcast> history = new ArrayList<>();
        // This local list shadows the field, so the field is untouched until a subscriber copies
        // the result in.
        ArrayList<HistoryItem> historicItems = new ArrayList<>();

        Gson gson = new Gson();

        Cursor data = HistoryContract.getHistory();
        // Each column is looked up by name on every row.
        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
            long statusId = data.getLong(data.getColumnIndex("status_id"));
            String broadcastSender = data.getString(data.getColumnIndex("sender_id"));
            String broadcastName = data.getString(data.getColumnIndex("name"));
            String broadcastLastName = data.getString(data.getColumnIndex("last_name"));
            long avatarTimestamp = data.getLong(data.getColumnIndex("timestamp"));
            String broadcastMsg = data.getString(data.getColumnIndex("message"));
            long broadcastTime = data.getLong(data.getColumnIndex("start_time"));
            String broadcastPlaceName = data.getString(data.getColumnIndex("place_name"));
            double broadcastPlaceLat = data.getDouble(data.getColumnIndex("place_lat"));
            double broadcastPlaceLng = data.getDouble(data.getColumnIndex("place_lng"));
            String broadcastUrl = data.getString(data.getColumnIndex("image_url"));
            String placeRefId = data.getString(data.getColumnIndex("place_photo_ref_id"));
            boolean isPublic = data.getInt(data.getColumnIndex("is_public")) == 1;
            ArrayList<User> invitees = new ArrayList<>();
            // Invitees are stored as User JSON strings joined by <end>. For {A}<end>{B}<end>,
            // split drops the trailing empty piece, giving two pieces and two parsed users. An
            // empty column gives one empty piece, which the isEmpty check skips, so the list stays
            // empty.
            String[] inviteArray = data.getString(data.getColumnIndex("invitees")).split("<end>");

            for (String invitee : inviteArray) {
                if (!invitee.isEmpty()) {
                    User invitedUser = gson.fromJson(invitee, User.class);
                    invitees.add(invitedUser);
                }
            }

            boolean isCurrent = data.getInt(data.getColumnIndex("is_current")) == 1;

            HistoryBroadcast historyBroadcast = new HistoryBroadcast(statusId, broadcastSender, broadcastName, broadcastLastName,
                    broadcastMsg, broadcastTime, broadcastPlaceName, broadcastPlaceLat, broadcastPlaceLng, placeRefId, broadcastUrl,
                    invitees, isCurrent, isPublic);

            historyBroadcast.setSenderAvatarTimestamp(avatarTimestamp);
            historyBroadcast.setLiked(data.getInt(data.getColumnIndex("heart_value")) == 1);

            String carouselUrls = data.getString(data.getColumnIndex("media_urls"));

            // media_urls is comma-separated: a,b gives two carousel images, and empty pieces from
            // doubled commas are skipped.
            String[] carouselUrlArray = carouselUrls.split(",");

            for (String carouselUrl : carouselUrlArray) {
                if (!carouselUrl.isEmpty()) {
                    historyBroadcast.addCarouselItem(new ImageCarouselItem(carouselUrl));
                }
            }

            // The add tile is appended only when the column is non-empty, so a broadcast with no
            // media gets no carousel items at all. The listener is attached only if
            // getCarouselAdapter returns an adapter.
            if (carouselUrls.length() != 0) {
                // Add an ADD Button at the end as well
                historyBroadcast.addCarouselItem(new ImageCarouselAddItem(""));

                ImageCarouselAdapter carouselAdapter = historyBroadcast.getCarouselAdapter();
                if (carouselAdapter != null) {
                    carouselAdapter.setAddPhotoClickListener(addPhotoClickListener);
                }
            }

            history.add(historyBroadcast);
        }
        data.close();

        // LinkedHashMap keeps keys in first-seen order, so sections follow the order in which each
        // day first appears in the cursor. With rows on days A, B, A the result is [A header, row
        // 1, row 3, B header, row 2], so rows of one day are merged even when not adjacent.
        Map<String, ArrayList<HistoryItem>> historyMap = new LinkedHashMap<>();

        // One Date and one formatter are reused for every row. The formatter uses the default
        // locale and time zone, so the day a row falls on depends on device settings.
        Date d = new Date();

        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");

        for (int i = 0; i < history.size(); i++) {
            HistoryBroadcast historyBroadcast = history.get(i);

            // The event timestamp is treated as seconds and scaled to milliseconds for Date. The
            // formatted string (full month name, two-digit day, four-digit year) is both the
            // grouping key and the header text.
            d.setTime(historyBroadcast.getEventTimestamp() * 1000);
            String dateStr = formatter.format(d);

            if (historyMap.containsKey(dateStr)) {
                historyMap.get(dateStr).add(historyBroadcast);
            } else {
                ArrayList<HistoryItem> broadcasts = new ArrayList<>();
                broadcasts.add(historyBroadcast);

                historyMap.put(dateStr, broadcasts);
            }
        }

        Iterator iterator = historyMap.keySet().iterator();
        while (iterator.hasNext()) {
            String date = (String) iterator.next();

            SocialHistoryAdapter.HistorySection history1 = new SocialHistoryAdapter.HistorySection(date);
            historicItems.add(history1);

            ArrayList<HistoryItem> listItems = historyMap.get(date);
            historicItems.addAll(listItems);
        }

        return historicItems;
    }

    @Override
    public void onRemoveTagClicked(long statusId, int position) {
        removeTag(statusId, position);
    }

    @Override
    public void removeTag(long statusId, int position) {
        // The request carries the current user's auth map and token. The map step turns the
        // response into the value of its result field, or null when the response or body is
        // missing or the JSON lacks that field or cannot be parsed.
        Observable<String> removeStatusObservable = api.removeStatus(statusId, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {

                        if (response != null) {
                            String strResponse = ApiUtil.toString(response);

                            JSONObject data;

                            if (strResponse != null) {
                                try {
                                    data = new JSONObject(strResponse);

                                    Timber.d("Remove Tag Response: %s", response.toString());

                                    return data.getString("result");
                                } catch (JSONException e) {
                                    Timber.e(e, e.getMessage());

                                }
                            }
                        }

                        return null;
                    }
                });

        Subscription subscription = removeStatusObservable
                .observeOn(AndroidSchedulers.mainThread())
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
                        // Anything other than ok, including null, shows the same toast; the row
                        // already removed below is not put back.
                        if (result != null) {
                            if (!result.equals("ok")) {
                                view.showToast("This tag couldn't be removed. Please try again");
                            }
                        } else {
                            view.showToast("This tag couldn't be removed. Please try again");
                        }
                    }
                });

        // The row leaves the list right after the request is set up, not when the server answers.
        removeHistoryItem(position);

        view.addSubscription(subscription);
    }

    @Override
    public void onDeleteGroupUpClicked(long statusId, int position) {
        deleteGroupUp(statusId, position);
    }

    @Override
    public void deleteGroupUp(long statusId, int position) {
        // Same flow as removeTag against the delete endpoint: the result field, or null for any
        // missing or unparseable response.
        Observable<String> deleteStatusObservable = api.deleteStatus(statusId, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        if (response != null) {
                            String strResponse = ApiUtil.toString(response);

                            JSONObject data;

                            if (strResponse != null) {
                                try {
                                    data = new JSONObject(strResponse);

                                    Timber.d("Delete Status Response: %s", response.toString());

                                    return data.getString("result");
                                } catch (JSONException e) {
                                    Timber.e(e, e.getMessage());
                                }
                            }
                        }

                        return null;
                    }
                });

        Subscription subscription = deleteStatusObservable
                .observeOn(AndroidSchedulers.mainThread())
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

                        if (result != null) {
                            if (!result.equals("ok")) {
                                view.showToast("This GroupUp couldn't be deleted. Please try again");
                            }
                        } else {
                            view.showToast("This GroupUp couldn't be deleted. Please try again");
                        }
                    }
                });

        // As in removeTag, the row is removed before the server answers, and a failure only shows
        // a toast.
        removeHistoryItem(position);

        view.addSubscription(subscription);
    }


    @Override
    public void checkForEmptyState() {
        // Reflects the list as last filled by a fetch or update and reduced by removals; a footer
        // row counts as an item.
        view.showEmptyState(historicItems.size() == 0);
    }

    @Override
    public void onLazyLoad() {
        // Offsets grow by one page per call. With a page length of 10, successive lazy loads ask
        // from 10, 20, 30, until fetchHistory(0) resets the counter.
        lazyLoadCounts++;

        fetchHistory(SocialHistoryTask.PAGINATION_LENGTH * lazyLoadCounts);
    }

    @Override
    public void uploadImage(final long statusId, final boolean setAsCover, @Nullable String selectedPath, @Nullable Photo selectedFlickrPhoto, @Nullable String selectedGiphyUrl) {
        int MAX_DIMENSION;

        // Connection type 1 allows images up to 1600 pixels on a side; every other value gets
        // 1200.
        switch (NetworkFunctions.getConnection(view.getApplication())) {
            case 1: {
                MAX_DIMENSION = 1600;
                break;
            }

            default:
                MAX_DIMENSION = 1200;
                break;
        }

        UserUtil user = UserUtil.getInstance();

        // Form fields sent with a file upload: the user's lat and lng and the cover flag, then the
        // filename and, once the file is ready, width and height.
        HashMap<String, String> photoMap = new HashMap<>();

        photoMap.put("latitude", String.valueOf(user.lat));
        photoMap.put("longitude", String.valueOf(user.lng));
        photoMap.put("set_cover", String.valueOf(setAsCover));

        if (selectedPath != null) {

            String type;
            String filename;

            // Regular photo
            if (selectedPath.contains(".gif")) {
                // A path containing .gif anywhere is sent as a GIF, anything else as JPEG. The
                // name is millis_userId_statusId with the matching extension, e.g. 1000_7_42.gif
                // for user 7 and status 42 at millisecond 1000.
                type = "image/gif";

                filename = System.currentTimeMillis() + "_" + user.mId + "_" + statusId + ".gif";
                photoMap.put("filename", filename);
            } else {
                type = "image/jpeg";

                filename = System.currentTimeMillis() + "_" + user.mId + "_" + statusId + ".jpg";
                photoMap.put("filename", filename);
            }

            // The helper gets the MIME type and the same cap for both sides. A null pair or a null
            // file means no request is made here.
            Pair<TypedFile, List<Integer>> filePair = ImageServices.getTypedFileAndSize(view.getApplication(), selectedPath, type, MAX_DIMENSION, MAX_DIMENSION);

            // Send to API and for comment
            TypedFile typedFile = null;
            if (filePair != null) {
                typedFile = filePair.getLeft();
            }

            final int width;
            final int height;

            if (typedFile != null) {
                List<Integer> imageSize = filePair.getRight();

                // Index 0 is the width and index 1 the height; both are kept as finals so the
                // upload callback can pass them to sendCommentPhoto.
                width = imageSize.get(0);
                height = imageSize.get(1);

                photoMap.put("width", String.valueOf(width));
                photoMap.put("height", String.valueOf(height));

                // API
                Subscription subscription = api.uploadGroupUpPhoto(typedFile, statusId, user.getAuthMap(), photoMap, user.mToken)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Response>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.d(e, e.getMessage());
                                view.onUploadFailed();
                            }

                            @Override
                            public void onNext(Response response) {
                                if (response != null) {
                                    String strResponse = ApiUtil.toString(response);

                                    Timber.d("UPLOAD RESPONSE: %s", strResponse);

                                    try {
                                        JSONObject responseObj = new JSONObject(strResponse);
                                        // Only an ok result carrying image_id and image_url goes
                                        // on; a non-ok result or unreadable JSON calls
                                        // onUploadFailed. A cover upload stops here, because
                                        // covers are not posted as comments.
                                        if (responseObj.getString("result").equals("ok")) {
                                            final long id = responseObj.getLong("image_id");
                                            final String imageUrl = responseObj.getString("image_url");

                                            // Image comment
                                            if (!setAsCover) {
                                                sendCommentPhoto(statusId, id, height, width, imageUrl);
                                            }
                                        } else {
                                            view.onUploadFailed();
                                        }
                                    } catch (JSONException e) {
                                        view.onUploadFailed();
                                    }
                                }
                            }
                        });

                view.addSubscription(subscription);
            }
        } else {
            // Remote images are posted as a JSON body instead of a file. A Flickr photo wins over
            // a Giphy URL. The Flickr medium URL is sent as JPEG and the Giphy URL as GIF. With
            // neither, the body is an empty object.
            JSONObject object = new JSONObject();

            String url = "";

            if (selectedFlickrPhoto != null) {
                url = selectedFlickrPhoto.getMediumUrl();

                UserUtil userUtil = UserUtil.getInstance();

                try {
                    object.put("id", userUtil.mId);
                    object.put("username", userUtil.mUsername);
                    // deviceid is the Android ID prefixed with and|.
                    object.put("deviceid", "and|" + Settings.Secure.getString(view.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
                    object.put("content-type", "image/jpeg");
                    object.put("url", url);
                    object.put("set_cover", String.valueOf(setAsCover));
                } catch (JSONException ignored) {

                }
            } else if (selectedGiphyUrl != null) {
                url = selectedGiphyUrl;

                UserUtil userUtil = UserUtil.getInstance();

                try {
                    object.put("id", userUtil.mId);
                    object.put("username", userUtil.mUsername);
                    object.put("deviceid", "and|" + Settings.Secure.getString(view.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
                    object.put("content-type", "image/gif");
                    object.put("url", url);
                    object.put("set_cover", String.valueOf(setAsCover));
                } catch (JSONException ignored) {

                }
            }

            UserUtil userUtil = UserUtil.getInstance();

            // A fresh client is fetched here, shadowing the field, and this subscription is not
            // passed to the view.
            Api api = ApiUtil.getApi(view.getApplication());

            api.addGroupUpPhoto(new TypedJsonString(object.toString()), statusId, userUtil.getAuthMap(), userUtil.mToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.d(e, e.getMessage());
                            if (view != null) {
                                view.onUploadFailed();
                            }
                        }

                        @Override
                        public void onNext(Response response) {
                            if (response != null) {
                                String strResponse = ApiUtil.toString(response);

                                try {
                                    JSONObject responseObj = new JSONObject(strResponse);
                                    if (responseObj.getString("result").equals("ok")) {
                                        final long id = responseObj.getLong("image_id");
                                        // The comment uses the URL that was sent rather than one
                                        // from the response. Width and height of 0 keep the size
                                        // out of the comment meta.
                                        final String imageUrl = object.getString("url");

                                        if (!setAsCover) {
                                            sendCommentPhoto(statusId, id, 0, 0, imageUrl);
                                        }
                                    } else if (view != null) {
                                        view.onUploadFailed();
                                    }
                                } catch (JSONException ignored) {
                                    if (view != null) {
                                        view.onUploadFailed();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Posts an image comment for an uploaded photo. On "ok" it records the comment locally and
     * updates the carousel.
     */
    public void sendCommentPhoto(final long statusId, final long id, final int height, final int width, final String imageUrl) {
        JSONObject comment = new JSONObject();
        // type stays text unless imageUrl is non-null. After success it also decides whether the
        // URL is written to the media tables.
        String type = "text";

        try {
            comment.put("id", UserUtil.getInstance().mId);
            comment.put("username", UserUtil.getInstance().mUsername);
            comment.put("deviceid", UserUtil.getInstance().deviceId);
            comment.put("status_id", statusId);

            // Photo uploaded
            if (imageUrl != null) {
                comment.put("comment", imageUrl);

                // As in the file branch, any .gif in the URL marks a GIF.
                if (imageUrl.contains(".gif")) {
                    type = "image/gif";
                    comment.put("type", type);
                } else {
                    type = "image/jpeg";
                    comment.put("type", type);
                }

                JSONObject meta = new JSONObject();
                meta.put("image_id", id);

                // Size goes in only when both values are non-zero, which the remote-URL path never
                // supplies.
                if (width != 0 && height != 0) {
                    meta.put("height", height);
                    meta.put("width", width);
                }

                comment.put("meta", meta);
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and whatever fields were put before it are still
            // posted.
            Timber.e(e, e.getMessage());
        }

        // The map step yields the result field, or null when the body is missing or is not JSON
        // with that field.
        Observable<String> ob = api.postComment(new TypedJsonString(comment.toString()), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        String strResponse = ApiUtil.toString(response);

                        String result;
                        if (strResponse != null) {
                            try {
                                JSONObject responseObj = new JSONObject(strResponse);

                                result = responseObj.getString("result");

                                return result;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        return null;
                    }
                });

        // Copied into a final so the subscriber can read it.
        final String finalType = type;
        ob.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
                if (view != null) {
                    view.onUploadFailed();
                }
            }

            @Override
            public void onNext(String result) {
                // With the view still attached, the comment is stored locally and the broadcast's
                // updated time is bumped. For images, the URL is added to both tables' media lists
                // before the carousel is changed.
                if (result.equals("ok")) {

                    if (view != null) {
                        int position = 0;

                        UserUtil user = UserUtil.getInstance();

                        User author = new User(user.mId, user.firstName, user.lastName, user.imageTimestamp);

                        // The author is rebuilt from the current user's fields, and the comment
                        // time is the current time in seconds.
                        Comment comment = new Comment(statusId, 0, author, System.currentTimeMillis() / 1000, imageUrl, "", finalType, true);
                        CommentsContract.addComment(comment, true);

                        BroadcastContract.changeUpdatedTimestamp(statusId);

                        if (finalType.contains("image")) {
                            HistoryContract.addMediaUrl(statusId, imageUrl);
                            BroadcastContract.addMediaUrl(statusId, imageUrl);
                        }

                        // Only the first broadcast with this status id is changed; if none is
                        // found, position stays 0 when reported to the view.
                        int length = historicItems.size();
                        for (int i = 0; i < length; i++) {
                            HistoryItem item = historicItems.get(i);
                            if (item instanceof HistoryBroadcast) {
                                HistoryBroadcast historyBroadcast = ((HistoryBroadcast) item);

                                if (historyBroadcast.getStatusId() == statusId) {
                                    ArrayList<ImageCarouselItem> carouselItems = historyBroadcast.getCarouselItems();

                                    position = i;

                                    if (carouselItems != null) {
                                        // The new image goes before the last item, which
                                        // loadHistory makes the add tile: [img1, img2, add]
                                        // becomes [img1, img2, new, add]. With no carousel list,
                                        // the image is simply added.
                                        carouselItems.add(carouselItems.size() - 1, new ImageCarouselItem(imageUrl));
                                        historyBroadcast.setCarouselItems(carouselItems);
                                    } else {
                                        historyBroadcast.addCarouselItem(new ImageCarouselItem(imageUrl));
                                    }

                                    break;
                                }
                            }
                        }

                        view.onUploadFinished(position, id, height, width, imageUrl);
                    } else {
                        // Once the view is gone, nothing is written locally; a CommentEvent for
                        // the status, with show_count false, is posted on the default EventBus
                        // instead.
                        Bundle commentBundle = new Bundle();
                        commentBundle.putString("status_id", String.valueOf(statusId));
                        commentBundle.putBoolean("show_count", false);

                        EventBus.getDefault().post(new CommentEvent(commentBundle));
                    }
                }
            }

        });
    }
}
