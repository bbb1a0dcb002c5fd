/*
 * Builds and maintains the feed of broadcasts for the happening screen. loadBroadcastAlerts reads
 * each stored broadcast on a computation thread and turns it into a BroadcastAlertItem with
 * likers, preview comments, invitees and an image carousel; refreshNotifications then hands that
 * list to the view on the main thread. Network actions (inbox sync, comment-thread sync, likes,
 * photo uploads, deletes, blocks and photo comments) run through Api and task classes. On success
 * they write to the database contracts and then either patch guInvitesItems in place or rebuild it
 * through refreshNotifications. guInvitesItems and guNewCommentsMap are the state shared with the
 * view, and the positions the view reports index into guInvitesItems.
 */
package com.evtetia.groupup.presenters;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.beans.BroadcastAlertItem;
import com.evtetia.groupup.beans.ImageActivityItem;
import com.evtetia.groupup.beans.ImageCarouselAddItem;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.db.contracts.PollRecipientsContract;
import com.evtetia.groupup.events.CommentEvent;
import com.evtetia.groupup.interfaces.HappeningItem;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.tasks.BlockUserTask;
import com.evtetia.groupup.tasks.CommentThreadsTask;
import com.evtetia.groupup.tasks.RefreshUsersTask;
import com.evtetia.groupup.tasks.StatusInboxTask;
import com.evtetia.groupup.ui.adapters.HappeningAdapter;
import com.evtetia.groupup.ui.adapters.ImageCarouselAdapter;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.ui.views.HappeningView;
import com.evtetia.groupup.ui.widgets.QuickCommentView;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.AsyncTaskTools;
import com.evtetia.groupup.utils.ImageServices;
import com.evtetia.groupup.utils.NetworkFunctions;
import com.evtetia.groupup.utils.Pair;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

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

/**
 * Holds no threading of its own beyond RxJava schedulers; list mutations happen in callbacks
 * observed on the Android main thread.
 */
public class HappeningPresenterImpl implements HappeningPresenter {

    /**
     * Set by the constructor and cleared in onDestroy; fetchGroupUpComments and sendCommentPhoto
     * check it for null inside their callbacks before using it.
     */
    HappeningView view;

    /**
     * The feed list. The same instance is passed to view.onFeedRefreshed, so it is refilled in
     * place rather than replaced. When non-empty it ends with a BroadcastFooter, which is why
     * every scan by status id checks instanceof BroadcastAlertItem first.
     */
    private ArrayList<HappeningItem> guInvitesItems = new ArrayList<>();
    /**
     * Counts of new comments keyed by the Long ids that CommentThreadsTask returns; cleared and
     * refilled in place because the view receives this same instance.
     */
    private HashMap<Long, Integer> guNewCommentsMap = new HashMap<>();

    /**
     * Built once from the application in the constructor; uploadImage declares a local with the
     * same name that shadows it.
     */
    Api api;
    /**
     * Process-wide user singleton, read here for the current user's id; uploadImage and
     * sendCommentPhoto also call UserUtil.getInstance() directly.
     */
    UserUtil userUtil;

    /**
     * The view must be non-null here, since getApplication is called on it immediately to build
     * the Api.
     */
    public HappeningPresenterImpl(HappeningView view) {
        this.view = view;
        this.api = ApiUtil.getApi(view.getApplication());
        this.userUtil = UserUtil.getInstance();
    }

    @Override
    public void onCreate() {

    }

    /**
     * Shows whatever is already stored locally, with both flags false because no inbox sync has
     * happened yet. The user refresh runs alongside it and is not awaited.
     */
    @Override
    public void onActivityCreated() {
        refreshNotifications(false, false);
        AsyncTaskTools.execute(new RefreshUsersTask(view.getContext()));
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
    public void onDestroyView() {

    }

    @Override
    public void onDestroy() {
        // Drops the reference to the destroyed screen; callbacks that arrive after this point see
        // a null view.
        this.view = null;
    }


    @Override
    public void onOptionItemSelected(int itemId) {

    }

    /**
     * Both flags are passed through unchanged to view.onFeedRefreshed. fetchGroupUps passes
     * inboxRefreshed as true, and onActivityCreated passes false.
     */
    @Override
    public void refreshNotifications(final boolean inboxRefreshed, final boolean shouldAnimate) {
        view.setRefreshing(true);
        // Emits exactly one list and then completes; every database read for the feed happens
        // inside this call.
        Observable<ArrayList<HappeningItem>> observable = Observable.create(new Observable.OnSubscribe<ArrayList<HappeningItem>>() {
            @Override
            public void call(Subscriber<? super ArrayList<HappeningItem>> subscriber) {
                subscriber.onNext(loadBroadcastAlerts());
                subscriber.onCompleted();
            }
        });
        // The cursor work moves off the main thread, while observeOn below brings list mutation
        // and view calls back onto the main thread.
        observable = observable.subscribeOn(Schedulers.computation());
        Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<HappeningItem>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failure is only logged: the view gets neither onFeedRefreshed nor
                // onCommentsRefreshed from this call.
                Timber.e(e, e.getMessage());
            }

            @Override
            public void onNext(ArrayList<HappeningItem> getLoaderUItems) {
                // The shared list is refilled before the view is told, because the view is handed
                // that same list instance.
                refreshListItems(getLoaderUItems);
                view.onFeedRefreshed(guInvitesItems, guNewCommentsMap, inboxRefreshed, shouldAnimate);
                view.onCommentsRefreshed();
            }
        });
        // The view keeps the subscription so it can manage it alongside its other work.
        view.addSubscription(subscription);
    }

    /**
     * Refills the list in place. Example: three alerts give four entries, with the footer at index
     * 3. An empty load leaves the list empty with no footer.
     */
    private void refreshListItems(ArrayList<HappeningItem> getLoaderUItems) {
        guInvitesItems.clear();
        guInvitesItems.addAll(getLoaderUItems);
        if (guInvitesItems.size() != 0) {
            guInvitesItems.add(new HappeningAdapter.BroadcastFooter());
        }
    }

    /**
     * Runs on the computation thread. For each broadcast row it issues four further queries:
     * likers, preview comments, total comment count and invitees. Items are returned in the order
     * of the broadcast cursor.
     */
    public ArrayList<HappeningItem> loadBroadcastAlerts() throws NumberFormatException {
        ArrayList<HappeningItem> myList = new ArrayList<HappeningItem>();
        // Broadcasts are looked up for the current user's id.
        Cursor result = BroadcastContract.getBroadcastsList(userUtil.mId);
        Timber.d("LIST BROADCASTS COUNT: %d", result.getCount());
        // The provider string is only a label; the point is the user's last known lat/lng from
        // UserUtil, used for the distance to each broadcast.
        Location meLocation = new Location("me");
        meLocation.setLatitude(UserUtil.getInstance().lat);
        meLocation.setLongitude(UserUtil.getInstance().lng);
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // an empty list is returned.
        result.moveToFirst();
        while (result.isAfterLast() == false) {
            String senderId = result.getString(result.getColumnIndex("sender_id"));
            long statusId = result.getLong(result.getColumnIndex("status_id"));
            String message = result.getString(result.getColumnIndex("message"));
            int rsvpStatus = result.getInt(result.getColumnIndex("status"));
            String senderFirstName = result.getString(result.getColumnIndex("name"));
            String senderLastName = result.getString(result.getColumnIndex("last_name"));
            long senderImageTimestamp = result.getLong(result.getColumnIndex("timestamp"));
            String imageUrl = result.getString(result.getColumnIndex("image_url"));
            String placeName = result.getString(result.getColumnIndex("place_name"));
            // A missing place name becomes an empty string, so the alert never receives null for
            // it.
            if (placeName == null)
                placeName = "";
            long timestamp = result.getLong(result.getColumnIndex("start_time"));
            double slat = result.getDouble(result.getColumnIndex("place_lat"));
            double slong = result.getDouble(result.getColumnIndex("place_lng"));
            result.getString(result.getColumnIndex("place_photo_ref_id"));
            long updated = result.getInt(result.getColumnIndex("time_updated"));
            int broadcastSource = result.getInt(result.getColumnIndex("broadcast_source"));
            int read = result.getInt(result.getColumnIndex("read"));
            int heartValue = result.getInt(result.getColumnIndex("heart_value"));
            long created = result.getLong(result.getColumnIndex("time_created"));
            String mediaUrls = result.getString(result.getColumnIndex("media_urls"));
            Location broadcastLocation = new Location("broadcast");
            broadcastLocation.setLatitude(slat);
            broadcastLocation.setLongitude(slong);
            // distanceTo returns metres. After the multiplication below, 1609 m becomes about 1.0.
            float distance = broadcastLocation.distanceTo(meLocation);
            distance *= .0006214F; //convert to miles
            try {
                // The "#.#" pattern keeps at most one decimal, so 2.3456 formats as "2.3" and
                // parses back as 2.3f. Where the locale's decimal separator is a comma, the text
                // is "2,3" and Float.valueOf throws, which triggers the retry with US symbols.
                DecimalFormat twoDForm = new DecimalFormat("#.#");
                distance = Float.valueOf(twoDForm.format(distance));
            } catch (NumberFormatException e) {
                try {
                    // US symbols always use a dot, so the formatted text parses. If this also
                    // failed, distance would keep its unrounded value and the error would be
                    // logged.
                    DecimalFormat twoDForm = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                    distance = Float.valueOf(twoDForm.format(distance));
                } catch (NumberFormatException numEx) {
                    Timber.e(numEx, numEx.getMessage());
                }
            }
            // Likers whose name column is null are skipped, so likeCount counts named likers
            // rather than raw cursor rows.
            Cursor likes = PollRecipientsContract.fetchLikes(statusId);
            ArrayList<String> likersArray = new ArrayList<>();
            likes.moveToFirst();
            while (likes.isAfterLast() == false) {
                String firstName = likes.getString(likes.getColumnIndex("name"));
                if (firstName != null) {
                    String lastName = likes.getString(likes.getColumnIndex("last_name"));
                    likersArray.add(firstName + " " + lastName);
                }
                likes.moveToNext();
            }
            likes.close();
            int likeCount = likersArray.size();

            // The preview query passes 2 as its count. The cursor is walked from its last row back
            // to its first, so commentArray holds the rows in reverse cursor order. On an empty
            // cursor isBeforeFirst is true at once and the loop does nothing.
            ArrayList<String> commentArray = new ArrayList<>(2);
            Cursor comments = CommentsContract.getComments(statusId, 2);
            comments.moveToLast();
            while (comments.isBeforeFirst() == false) {
                String comment = comments.getString(comments.getColumnIndex(CommentsContract.KEY_COMMENT));
                String type = comments.getString(comments.getColumnIndex("type"));
                String senderFirst = comments.getString(comments.getColumnIndex("first_name"));
                String senderLast = comments.getString(comments.getColumnIndex("last_name"));
                // Rows with no sender first name are left out. A "text" comment is shown with its
                // content, and any other type becomes the image-comment line for that sender.
                if (senderFirst != null) {
                    if (type.equals("text")) {
                        commentArray.add(QuickCommentView.formatComment(comment, senderFirst, senderLast));
                    } else {
                        commentArray.add(QuickCommentView.formatImageComment(senderFirst, senderLast));
                    }
                }
                comments.moveToPrevious();
            }
            comments.close();

            // A second, unlimited query supplies the total count, independent of the two-row
            // preview above.
            Cursor fullComentsCursor = CommentsContract.getComments(statusId);
            int commentsCount = fullComentsCursor.getCount();
            fullComentsCursor.close();

            // The sender is built from this row's id, names and the timestamp column read earlier.
            User sender = new User(senderId, senderFirstName, senderLastName, senderImageTimestamp);
            BroadcastAlertItem alert = new BroadcastAlertItem(statusId, sender, message,
                    imageUrl, placeName, timestamp, distance,
                    updated, slat, slong, broadcastSource,
                    read, heartValue);

            alert.setRsvpStatus(rsvpStatus);
            alert.setLikersArray(likersArray);
            alert.setLikeCount(likeCount);
            alert.setTimeCreated(created);
            alert.setCommentCount(commentsCount);
            alert.setCommentArray(commentArray);

            // Carousel layout: index 0 is always this message item, and index 1 is the cover when
            // imageUrl is non-empty. Media URLs follow, and the add item comes last when it is
            // present. uploadImage and sendCommentPhoto both depend on these positions.
            ImageActivityItem activityItem = new ImageActivityItem(null, message);
            alert.addCarouselItem(activityItem);

            if (imageUrl != null && !imageUrl.isEmpty()) {
                ImageCarouselItem coverItem = new ImageCarouselItem(imageUrl);
                alert.addCarouselItem(coverItem);
            }

            // Split on commas, with empty parts skipped: "a.jpg,,b.jpg" yields two images, and an
            // empty string yields none.
            String items[] = mediaUrls.split(",");
            for (String item : items) {
                if (!item.isEmpty()) {
                    ImageCarouselItem imageItem = new ImageCarouselItem(item);
                    alert.addCarouselItem(imageItem);
                }
            }
            // Any carousel adapter that exists gets the shared listener, so '+' taps reach
            // view.onAddPhotoToCarousel with the broadcast's status id.
            ImageCarouselAdapter carouselAdapter = alert.getCarouselAdapter();
            if (carouselAdapter != null) {
                carouselAdapter.setAddPhotoClickListener(addPhotoClickListener);
            }

            boolean userTagged = false;
            // Every invite row is added as an invitee. inviteCount is the raw row count, and
            // userTagged records whether the current user is among the invitees.
            Cursor inviteCursor = InviteRecipientContract.getResponseByBroadcastId(statusId);
            int inviteCount = inviteCursor.getCount();
            inviteCursor.moveToFirst();
            while (inviteCursor.isAfterLast() == false) {
                String userId = inviteCursor.getString(inviteCursor.getColumnIndex("user_id"));
                String firstName = inviteCursor.getString(inviteCursor.getColumnIndex("name"));
                String lastName = inviteCursor.getString(inviteCursor.getColumnIndex("last_name"));
                long inviteePhotoTs = inviteCursor.getLong(inviteCursor.getColumnIndex("time_updated"));
                User user = new User(userId, firstName, lastName, inviteePhotoTs);
                alert.addInvitee(user);
                if (userId.equals(userUtil.mId)) {
                    userTagged = true;
                }
                inviteCursor.moveToNext();
            }

            inviteCursor.close();
            alert.setInviteCount(inviteCount);

            // Add the '+' button as the last item in the carousel
            if (userTagged || senderId.equals(userUtil.mId)) {
                // Only the broadcast's sender or one of its invitees gets the add item. It is
                // appended after every image, which is why sendCommentPhoto inserts new images at
                // size - 1.
                ImageCarouselAddItem addItem = new ImageCarouselAddItem("");
                alert.addCarouselItem(addItem);
            }
            myList.add(alert);
            result.moveToNext();
        }
        // Every inner cursor is closed within its own iteration; the outer cursor is closed once
        // all rows have been turned into items.
        result.close();
        return myList;

    }

    /**
     * Chains a server inbox sync, then a comment-thread fetch for every thread, then a local
     * rebuild through refreshNotifications(true, ...). The feed is rebuilt whether or not the
     * inbox sync succeeds.
     */
    @Override
    public void fetchGroupUps(final boolean shouldAnimate) {
        StatusInboxTask executor = new StatusInboxTask(view.getContext(), "HappeningFragment");
        // The outer subscription is not registered with the view, and no scheduler is set for it
        // here.
        Observable<Void> observable = executor.execute(view.getContext());

        observable.subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
                // Even when the sync fails, the feed is rebuilt from whatever is already stored
                // locally.
                refreshNotifications(true, shouldAnimate);
            }

            @Override
            public void onNext(Void aVoid) {
                // Nothing in this chain refreshes the feed unless the inbox observable emits; if
                // it completes without emitting, onCompleted does nothing.
                Observable<HashMap<Long, Integer>> commentThreadsObservable = CommentThreadsTask.execute(view.getApplication());
                Subscription subscription = commentThreadsObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HashMap<Long, Integer>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A comment-thread failure is only logged, so the feed is not rebuilt on
                        // this path.
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(HashMap<Long, Integer> idToNewCountMap) {
                        // Clearing first means stale counts disappear even when the new map is
                        // null or empty.
                        guNewCommentsMap.clear();
                        if (idToNewCountMap != null && idToNewCountMap.size() != 0)
                            guNewCommentsMap.putAll(idToNewCountMap);
                        refreshNotifications(true, shouldAnimate);
                    }
                });
                view.addSubscription(subscription);
            }
        });
    }


    /**
     * A single listener instance is shared by every carousel adapter that loadBroadcastAlerts
     * builds; it reads the view field at the moment of the click.
     */
    ImageCarouselAdapter.AddPhotoClickListener addPhotoClickListener = new ImageCarouselAdapter.AddPhotoClickListener() {
        @Override
        public void onAddPhotoClicked(long statusId) {
            view.onAddPhotoToCarousel(statusId);
        }
    };

    /**
     * Sends a like for the current user. The request is made only when the view's context is an
     * RxActivity; otherwise the method does nothing.
     */
    @Override
    public void likeGroupUp(final long statusId) {
        final JSONObject request = new JSONObject();
        try {
            request.put("id", UserUtil.getInstance().mId);
            request.put("username", UserUtil.getInstance().mUsername);
            request.put("deviceid", UserUtil.getInstance().deviceId);
        } catch (JSONException someException) {
        }
        // The JSON object is serialized into the request body once all three fields have been put.
        TypedJsonString body = new TypedJsonString(request.toString());
        Context context = view.getContext();
        if (context instanceof RxActivity) {
            RxActivity activity = (RxActivity) context;
            // The subscription is tied to the activity rather than to the view, because the
            // activity is where the context check found it.
            Subscription subscription = api.likeStatus(statusId, body, UserUtil.getInstance().mToken)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Response>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Response response) {
                            // Only the database is updated; guInvitesItems is not touched, so the
                            // like appears in the feed on the next rebuild.
                            BroadcastContract.markLike(statusId, UserUtil.getInstance().mId);
                        }
                    });
            activity.addSubscription(subscription);
        }
    }

    /**
     * Picks one source: a local file path wins, then a Flickr photo, then a Giphy URL. A local
     * file is resized and uploaded as multipart; the other two send a URL in JSON. On an "ok"
     * result, a cover upload patches the matching feed item, and any other upload is posted as a
     * photo comment through sendCommentPhoto.
     */
    @Override
    public void uploadImage(final long statusId, final boolean setAsCover,
                            @Nullable String selectedPath,
                            @Nullable Photo selectedFlickrPhoto,
                            @Nullable String selectedGiphyUrl,
                            final boolean replaceCover){
        Api api;
        // Larger upload size on Wi-Fi
        final int scale = NetworkFunctions.getConnection(view.getApplication()) == 1 ? 1600 : 1200;
        final UserUtil userUtil = UserUtil.getInstance();
        // Form fields sent with the multipart upload; the booleans are sent as the strings "true"
        // or "false".
        final HashMap<String, String> photoMap = new HashMap<>();
        photoMap.put("latitude", String.valueOf(userUtil.lat));
        photoMap.put("longitude", String.valueOf(userUtil.lng));
        photoMap.put("set_cover", String.valueOf(setAsCover));
        photoMap.put("replace_cover_image", String.valueOf(replaceCover));

        if(selectedPath != null) {
            final int width;
            final int height;
            final String contentType;
            // The check is a substring match anywhere in the path. It sets both the content type
            // and the file extension. Example: user "42" and status 7 give a name like
            // "<millis>_42_7.gif".
            if (selectedPath.contains(".gif")) {
                contentType = "image/gif";
                photoMap.put("filename", System.currentTimeMillis() + "_" + userUtil.mId + "_"
                        + statusId + ".gif");
            } else {
                contentType = "image/jpeg";
                photoMap.put("filename", System.currentTimeMillis() + "_" + userUtil.mId + "_"
                        + statusId + ".jpg");
            }
            TypedFile file = null;
            // The scale serves as both the width and the height bound. If no pair or no file comes
            // back, nothing is uploaded and the view gets no callback.
            Pair<TypedFile, List<Integer>> filePair = ImageServices.getTypedFileAndSize(view.getApplication(), selectedPath, contentType, scale, scale);
            if (filePair != null) {
                file = filePair.getLeft();
            }
            if (file != null) {
                List<Integer> sizes = filePair.getRight();
                // The size list is [width, height], as getTypedFileAndSize returns it.
                width = sizes.get(0);
                height = sizes.get(1);
                photoMap.put("width", String.valueOf(width));
                photoMap.put("height", String.valueOf(height));
                // This branch assigns the local from the field, while the URL branch builds a
                // fresh Api.
                api = this.api;
                Subscription subscription = api.uploadGroupUpPhoto(file, statusId,
                        userUtil.getAuthMap(), photoMap, userUtil.mToken)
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
                            public void onNext(Response retroResponse) {
                                if (retroResponse != null) {
                                    String stringResponse = ApiUtil.toString(retroResponse);
                                    Timber.d("UPLOAD RESPONSE: %s", stringResponse);
                                    try {
                                        JSONObject response = new JSONObject(stringResponse);
                                        String result = response.getString("result");
                                        // Any result other than "ok" counts as a failure. A
                                        // missing key throws JSONException, and that is reported
                                        // as a failure too.
                                        if (result.equals("ok")) {
                                            long imageId = response.getLong("image_id");
                                            String imageUrl = response.getString("image_url");
                                            if (setAsCover) {
                                                // The cover is persisted before the in-memory item
                                                // is patched, so a later refreshNotifications
                                                // rebuilds the same state.
                                                BroadcastContract.setCover(statusId, imageId, imageUrl, replaceCover);
                                                // If no feed item matches the status id, position 0
                                                // is what gets notified.
                                                int itemPosition = 0;
                                                for (int i = 0, size = guInvitesItems.size(); i < size; i++) {
                                                    HappeningItem item = guInvitesItems.get(i);
                                                    if (item instanceof BroadcastAlertItem
                                                            && ((BroadcastAlertItem) item).getStatusId() == statusId) {
                                                        itemPosition = i;
                                                        ArrayList<ImageCarouselItem> carouselItems = ((BroadcastAlertItem) item).getCarouselItems();
                                                        if (carouselItems != null) {
                                                            if (replaceCover) {
                                                                // Index 1 is the cover slot. Example: [message,
                                                                // cover, m1, +] becomes [message, new, m1, +] when
                                                                // replacing, and [message, new, cover, m1, +] when
                                                                // adding.
                                                                carouselItems.set(1, new ImageCarouselItem(imageUrl));
                                                            }
                                                            else {
                                                                carouselItems.add(1, new ImageCarouselItem(imageUrl));
                                                            }
                                                            ((BroadcastAlertItem) item).setCarouselItems(carouselItems);
                                                        } else {
                                                            ((BroadcastAlertItem) item).addCarouselItem(new ImageCarouselItem(imageUrl));
                                                        }
                                                        ((BroadcastAlertItem) item).setImageUrl(imageUrl);
                                                        break;
                                                    }
                                                }
                                                view.notifyItemChanged(itemPosition);
                                                // In the cover path the view is given 1600 for both
                                                // dimensions rather than the measured ones.
                                                view.onUploadFinished(itemPosition, imageId, 1600, 1600, imageUrl);
                                            } else {
                                                // A non-cover upload is also posted as a photo
                                                // comment.
                                                sendCommentPhoto(statusId, imageId, height, width, imageUrl);
                                            }
                                        } else {
                                            view.onUploadFailed();
                                        }
                                    } catch (JSONException someException) {
                                        view.onUploadFailed();
                                    }
                                }
                            }

                        });
                // Only this file-upload subscription is registered with the view; the URL-based
                // request below is not.
                view.addSubscription(subscription);
            }
        }
        else {
            // Builds a fresh Api from the application rather than using the field.
            api = ApiUtil.getApi(view.getApplication());
            final JSONObject request = new JSONObject();
            final String url;
            // The Flickr medium-size URL is what the server receives. In this JSON set_cover is a
            // string while replace_cover_image is a boolean, and the user id is parsed to an
            // Integer.
            if(selectedFlickrPhoto != null) {
                url = selectedFlickrPhoto.getMediumUrl();
                UserUtil user = UserUtil.getInstance();
                try {
                    request.put("id", Integer.valueOf(user.mId));
                    request.put("username", user.mUsername);
                    request.put("deviceid", "and|" + Settings.Secure.getString(view.getApplication().getContentResolver(), "android_id"));
                    request.put("content-type", "image/jpeg");
                    request.put("url", url);
                    request.put("set_cover", String.valueOf(setAsCover));
                    request.put("replace_cover_image", replaceCover);
                } catch (JSONException someException) {}
            }
            else if(selectedGiphyUrl != null) {
                // Same fields as the Flickr request, but with a gif content type and the Giphy URL
                // as given.
                url = selectedGiphyUrl;
                UserUtil user = UserUtil.getInstance();
                try {
                    request.put("id", Integer.valueOf(user.mId));
                    request.put("username", user.mUsername);
                    request.put("deviceid", "and|" + Settings.Secure.getString(view.getApplication().getContentResolver(), "android_id"));
                    request.put("content-type", "image/gif");
                    request.put("url", url);
                    request.put("set_cover", String.valueOf(setAsCover));
                    request.put("replace_cover_image", replaceCover);
                } catch (JSONException someException) {}
            }
            // If neither a Flickr photo nor a Giphy URL was given, the request object is still
            // empty here and is posted as is.
            api.addGroupUpPhoto(new TypedJsonString(request.toString()), statusId, userUtil.getAuthMap(), userUtil.mToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber <Response> () {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.d(e, e.getMessage());
                            view.onUploadFailed();
                        }

                        @Override
                        public void onNext(Response retroResponse) {
                            if(retroResponse != null) {
                                String stringResponse = ApiUtil.toString(retroResponse);
                                try {
                                    JSONObject response = new JSONObject(stringResponse);
                                    String result = response.getString("result");
                                    if(result.equals("ok")) {
                                        long imageId = response.getLong("image_id");
                                        // The image URL is read back from the request rather than
                                        // from the response, so the stored cover is the external
                                        // URL that was sent.
                                        String imageUrl = request.getString("url");
                                        if (setAsCover) {
                                            BroadcastContract.setCover(statusId, imageId, imageUrl, replaceCover);
                                            int itemPosition = 0;
                                            for(int i = 0, size = guInvitesItems.size(); i < size; i++) {
                                                HappeningItem item = guInvitesItems.get(i);
                                                if(item instanceof BroadcastAlertItem
                                                        && ((BroadcastAlertItem) item).getStatusId() == statusId) {
                                                    itemPosition = i;
                                                    ArrayList<ImageCarouselItem> carouselItems = ((BroadcastAlertItem) item).getCarouselItems();
                                                    if(carouselItems != null) {
                                                        if(replaceCover) {
                                                            carouselItems.set(1, new ImageCarouselItem(imageUrl));
                                                        }
                                                        else {
                                                            carouselItems.add(1, new ImageCarouselItem(imageUrl));
                                                        }
                                                        ((BroadcastAlertItem) item).setCarouselItems(carouselItems);
                                                    }
                                                    else {
                                                        ((BroadcastAlertItem) item).addCarouselItem(new ImageCarouselItem(imageUrl));
                                                    }
                                                    ((BroadcastAlertItem) item).setImageUrl(imageUrl);
                                                    break;
                                                }
                                            }
                                            view.notifyItemChanged(itemPosition);
                                            // Dimensions are unknown for URL sources and are
                                            // reported as 0.
                                            view.onUploadFinished(itemPosition, imageId, 0, 0, imageUrl);
                                        }
                                        else {
                                            // Passing 0 for height and width makes
                                            // sendCommentPhoto leave the size out of the comment's
                                            // meta.
                                            sendCommentPhoto(statusId, imageId, 0, 0, imageUrl);
                                        }
                                    } else {
                                        view.onUploadFailed();
                                    }
                                } catch (JSONException someException) {
                                    view.onUploadFailed();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Removes the item from the feed before the server answers, so the row disappears at once. A
     * server failure is only logged and the row stays removed locally. position must be a valid
     * index into guInvitesItems.
     */
    @Override
    public void deleteStatus(final long statusId, int position) {
        Observable<String> observable = api.deleteStatus(statusId, UserUtil.getInstance().getAuthMap(),
                UserUtil.getInstance().mToken).map(new Func1<Response, String>() {
            @Override
            public String call(Response response) {
                // Maps the response to its "result" string, or to null when the body is missing or
                // is not valid JSON.
                if (response != null) {
                    String stringResponse = ApiUtil.toString(response);
                    if (stringResponse != null) {
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            Timber.d("Delete Status Response: %s", response.toString());
                            return jsonResponse.getString("result");
                        } catch (JSONException e) {
                            Timber.e(e, e.getMessage());
                        }
                    }
                }
                return null;
            }
        });
        Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
            }

            @Override
            public void onNext(String result) {
                // The view receives the mapped result, which may be null.
                view.onStatusDeleted(result);
            }
        });
        guInvitesItems.remove(position);
        // The view is given the list's new size together with the removed position.
        view.notifyItemRemoved(position, guInvitesItems.size());
        view.addSubscription(subscription);
    }

    @Override
    public void blockUser(String userId, int kind) {
        // A null observable means the task returned nothing to subscribe to, and the method does
        // nothing.
        Observable<Void> observable = BlockUserTask.blockUser(view.getApplication(), userId, kind);
        if (observable != null) {
            observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Timber.d(e, e.getMessage());
                }

                @Override
                public void onNext(Void aVoid) {
                    // After a successful block, the inbox is synced again with the application
                    // context. The outcome is announced on the default EventBus instead of
                    // rebuilding this presenter's feed directly.
                    StatusInboxTask executor = new StatusInboxTask(view.getApplication(), "GroupUpMain");
                    Observable<Void> observable = executor.execute(view.getApplication());
                    observable.subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Void aVoid) {
                            // Only a successful sync posts the event; errors from the sync are
                            // ignored.
                            EventBus.getDefault().post(new StatusInboxTask.SuccessPostExecuteEvent());
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches comment threads for one status and replaces the whole new-comment map with the
     * result. If the view is still alive, it then runs fetchGroupUps(false), which fetches every
     * comment thread again and rebuilds the feed.
     */
    @Override
    public void fetchGroupUpComments(final long statusId, final boolean showCount) {
        Observable<HashMap<Long, Integer>> observable = CommentThreadsTask.execute(view.getApplication(), statusId);
        Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HashMap<Long, Integer>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
            }

            @Override
            public void onNext(HashMap<Long, Integer> idToNewCountMap) {
                guNewCommentsMap.clear();
                guNewCommentsMap.putAll(idToNewCountMap);
                // The null check matters here because this callback can arrive after onDestroy has
                // cleared the view.
                if (view != null) {
                    if (showCount)
                        view.onCommentsRefreshed();
                    fetchGroupUps(false);
                }
            }
        });
        view.addSubscription(subscription);
    }

    /**
     * Posts an uploaded image as a comment on a status. The comment text is the image URL, and the
     * type is "image/gif" or "image/jpeg" depending on whether the URL contains ".gif". meta
     * always carries image_id, plus height and width only when both are non-zero. If imageUrl is
     * null, the type stays "text" and no comment or meta is added.
     */
    public void sendCommentPhoto(final long statusId, final long imageId, final int height, final int width, final String imageUrl) {
        String type = "text";
        JSONObject commentRequest = new JSONObject();
        try {
            commentRequest.put("id", UserUtil.getInstance().mId);
            commentRequest.put("username", UserUtil.getInstance().mUsername);
            commentRequest.put("deviceid", UserUtil.getInstance().deviceId);
            commentRequest.put("status_id", statusId);
            if (imageUrl != null) {
                commentRequest.put("comment", imageUrl);
                if (imageUrl.contains(".gif")) {
                    type = "image/gif";
                    commentRequest.put("type", type);
                } else {
                    type = "image/jpeg";
                    commentRequest.put("type", type);
                }
                JSONObject metaObject = new JSONObject();
                metaObject.put("image_id", imageId);
                if (width != 0 && height != 0) {
                    metaObject.put("height", height);
                    metaObject.put("width", width);
                }
                commentRequest.put("meta", metaObject);
            }
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
        }
        // The response is reduced to its "result" string, or to null when the body is missing or
        // cannot be parsed.
        Observable<String> observable = api.postComment(new TypedJsonString(commentRequest.toString()),
                UserUtil.getInstance().mToken).map(new Func1<Response, String>() {
            @Override
            public String call(Response response) {
                String stringResponse = ApiUtil.toString(response);
                if (stringResponse != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(stringResponse);
                        return jsonObject.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        });
        // A final copy of type is needed so the anonymous subscriber can read it.
        final String finalType = type;
        observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
            }

            @Override
            public void onNext(String s) {
                if (s.equals("ok")) {
                    // With a live view, the comment is written locally and the feed item is
                    // patched. Otherwise only a CommentEvent is posted, and none of the local
                    // writes happen.
                    if (view != null) {
                        UserUtil userUtil = UserUtil.getInstance();
                        User user = new User(userUtil.mId, userUtil.firstName, userUtil.lastName, userUtil.imageTimestamp);
                        // The comment time is in seconds, from currentTimeMillis / 1000.
                        Comment comment = new Comment(statusId, 0, user, System.currentTimeMillis() / 1000, imageUrl, "", finalType, true);
                        CommentsContract.addComment(comment, true);
                        BroadcastContract.changeUpdatedTimestamp(statusId);
                        // Media URLs are recorded in both tables only for image types; a "text"
                        // comment skips this.
                        if (finalType.contains("image")) {
                            HistoryContract.addMediaUrl(statusId, imageUrl);
                            BroadcastContract.addMediaUrl(statusId, imageUrl);
                        }
                        // If no feed item matches the status id, position 0 is passed to
                        // onUploadFinished.
                        int itemPosition = 0;
                        for (int i = 0, size = guInvitesItems.size(); i < size; i++) {
                            HappeningItem item = guInvitesItems.get(i);
                            if (item instanceof BroadcastAlertItem
                                    && ((BroadcastAlertItem) item).getStatusId() == statusId) {
                                itemPosition = i;
                                ArrayList<ImageCarouselItem> carouselItems = ((BroadcastAlertItem) item).getCarouselItems();
                                if (carouselItems != null) {
                                    // Inserting at size - 1 keeps the current last element at the
                                    // end. Example: [message, cover, m1, +] becomes [message,
                                    // cover, m1, new, +].
                                    carouselItems.add(carouselItems.size() - 1, new ImageCarouselItem(imageUrl));
                                    ((BroadcastAlertItem) item).setCarouselItems(carouselItems);
                                } else {
                                    ((BroadcastAlertItem) item).addCarouselItem(new ImageCarouselItem(imageUrl));
                                }
                                ArrayList<String> commentArray = ((BroadcastAlertItem) item).getCommentArray();
                                if (commentArray != null) {
                                    // The preview keeps two entries at most. Example: [A, B]
                                    // becomes [B, image line].
                                    if (commentArray.size() == 2)
                                        commentArray.remove(0);
                                    commentArray.add(QuickCommentView.formatImageComment(userUtil.firstName, userUtil.lastName));
                                } else {
                                    commentArray = new ArrayList<>();
                                    commentArray.add(QuickCommentView.formatImageComment(userUtil.firstName, userUtil.lastName));
                                    ((BroadcastAlertItem) item).setCommentArray(commentArray);
                                }
                                break;
                            }
                        }
                        // Unlike the cover path, no notifyItemChanged is issued here; the view is
                        // given the position and dimensions through onUploadFinished.
                        view.onUploadFinished(itemPosition, imageId, height, width, imageUrl);
                    } else {
                        // The status id goes into the bundle as a string, and show_count is false.
                        Bundle bundle = new Bundle();
                        bundle.putString("status_id", String.valueOf(statusId));
                        bundle.putBoolean("show_count", false);
                        EventBus.getDefault().post(new CommentEvent(bundle));
                    }
                }
            }
        });
    }
}
