/*
 * Presents the screen for creating a status. It gathers the chosen message, start time, place,
 * visibility and recipients, posts them to the server, mirrors the created status in local tables
 * and attaches an optional cover image. Lifecycle calls drive it: onCreate builds the funnel
 * reporter that later events use, and onActivityCreated fetches phrases for the view and fills
 * pollRecipients from stored contacts plus cached matches. sendStatus builds its request with
 * getSendRequest and passes the response through sendTask, which stores the status and invitees
 * and calls uploadPhoto before the view is told. updateStatus re-sends a status that is already
 * stored locally, reading its fields back from the database, and every subscription is handed to
 * the view through addSubscription.
 */
package com.evtetia.groupup.presenters;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.maps.model.LatLng;
import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.interfaces.StatusResponse;
import com.evtetia.groupup.models.Phrase;
import com.evtetia.groupup.models.Status;
import com.evtetia.groupup.models.StatusBroadcastRecipient;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.views.NewBroadcastView;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.FunnelUtil;
import com.evtetia.groupup.utils.ImageServices;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.NetworkFunctions;
import com.evtetia.groupup.utils.Pair;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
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
 * Holds all draft state for one status being created or edited; the view pushes choices in through
 * setters and callbacks, and the send and update paths read them back.
 */
public class NewBroadcastPresenterImpl implements NewBroadcastPresenter {
    /**
     * Set at construction and cleared in onDestroy; every network callback below reports to it.
     */
    NewBroadcastView view;
    /**
     * Message text of the status, set through onActivityChanged and sent as 'message'; null until
     * a phrase is chosen.
     */
    public String selectedPhrase;
    /**
     * Zero means no blast, and a nonzero value is sent as blast_id. onCreate hands FunnelUtil the
     * value current at that moment, so setBlastId must run before onCreate for funnel reports to
     * carry it.
     */
    long blastId = 0;
    /**
     * These flags are only stored and returned through their accessors here, except
     * myfriendsBoolean, which getSendRequest sets to true whenever poll recipients are sent.
     */
    boolean friendsAll = false;
    boolean prevAll = false;
    boolean likeAll = false;
    boolean availAll = false;
    boolean myfriendsBoolean = true;
    /**
     * Place chosen via onPlaceChanged; all four stay null when no place is picked, and a null
     * statusPlaceLocation keeps the s-prefixed fields out of the send request.
     */
    String statusPlaceName;
    String statusPlaceAddress;
    String statusPlacePhotoRefId;
    LatLng statusPlaceLocation;
    /**
     * Id the server returned for the last sent status, or 0 when the response lacked status_id;
     * reset on every sendTask.
     */
    private int statusId;
    /**
     * Keyed by user id, so a contact and a cached match with the same id appear once;
     * getSendRequest casts each value to UserItem.
     */
    public HashMap<String, Item> pollRecipients =  new HashMap<>();
    /**
     * Recipients the user picked explicitly, supplied by the view through setInviteeMap; null
     * means none were set, and every reader treats it as size 0.
     */
    @Nullable
    private ArrayMap<String , UserItem> inviteeList;
    /**
     * True sends show_in_public as true and includes pollRecipients in the request; false leaves
     * poll recipients out.
     */
    private boolean statusVisibility = true;
    /**
     * Used as a set: every time the user saw or picked is a key, so repeats collapse; the values
     * are never read, and the key set becomes the 'time' array of the cancel report.
     */
    public HashMap<Long, Boolean> timeRecord = new HashMap<>();
    /**
     * Start time in epoch seconds, defaulting to the moment the presenter is built; sendTask
     * narrows it to int for the local record.
     */
    public long statusTimeStamp = System.currentTimeMillis()/1000;
    /**
     * Replaced with a new list at the start of each getPhrases, filled by the response handler and
     * passed as is to the view.
     */
    private ArrayList<Phrase> phrasesArray = new ArrayList<>();
    /**
     * Created in onCreate; every funnel report below needs onCreate to have run first.
     */
    public FunnelUtil funnelUtil;

    public NewBroadcastPresenterImpl(NewBroadcastView view) {
        this.view = view;
    }

    @Override
    public void onCreate() {
        // Built here rather than in the constructor because it needs the view's context; blastId
        // is read once at this point.
        funnelUtil = new FunnelUtil(view.getContext(), blastId);
        funnelUtil.sendFunnelReport("create status - time");
    }

    @Override
    public void onActivityCreated() {
        // Both loads start together: phrases arrive asynchronously, while pollRecipients is
        // already full when loadPollRecipients returns.
        getPhrases();
        loadPollRecipients();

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
        // Drops the view; the Rx callbacks and uploadPhoto all dereference view, so they expect it
        // to still be set.
        view = null;
    }

    @Override
    public void onOptionItemSelected(int itemId){}

    @Override
    public void onDestroyView(){}

    @Override
    public void onActivityChanged(String activity) {
        // The chosen activity phrase is the status message itself, and getSendRequest sends it
        // unchanged.
        selectedPhrase = activity;
    }

    @Override
    public long getGroupUpTime() {
        return statusTimeStamp;
    }

    @Override
    public void onTimeDialogSetUp() {
        JSONObject timestamp = new JSONObject();
        try {
            // Records the time the dialog opens with, so the 'started' report shows the default
            // before any change.
            timestamp.put("time", getGroupUpTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        funnelUtil.sendFunnelReport("create status - started", timestamp,false);
        // The opening time also joins timeRecord, so a cancel report lists it even if the user
        // never changes it.
        timeRecord.put(getGroupUpTime(), true);
    }

    @Override
    public void onGroupUpTimeChanged(long timestamp) {
        // Later times overwrite the start, but all of them stay in timeRecord: picking 1000 and
        // then 2000 leaves the start at 2000 and the record keys {1000, 2000}.
        statusTimeStamp = timestamp;
        timeRecord.put(timestamp, true);
    }

    @Override
    public void loadPollRecipients() {
        // With no subscribeOn, the OnSubscribe body runs on the calling thread during subscribe(),
        // so pollRecipients is complete when this method returns; nothing observes the emitted
        // null.
        Observable.create(new Observable.OnSubscribe<Void>(){

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // get GroupUp contacts

                pollRecipients.clear();
                // The user id must parse as an int for the contacts query; a non-numeric id throws
                // NumberFormatException here.
                String mId = UserUtil.getInstance().mId;

                Cursor cursor = ContactsContract.getGUContacts(Integer.parseInt(mId));

                // On an empty cursor moveToFirst leaves the position past the end, so isAfterLast
                // is already true and the loop body never runs.
                cursor.moveToFirst();

                while(!cursor.isAfterLast()){
                    String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String last = cursor.getString(cursor.getColumnIndex("last_name"));
                    // The email column fills the item's phone-or-email slot, which getSendRequest
                    // later reads with getEmailPhone for non-user entries.
                    String u_phone = cursor.getString(cursor.getColumnIndex("email"));
                    String label = cursor.getString(cursor.getColumnIndex("label"));

                    int ab_record = cursor.getInt(cursor.getColumnIndex("ab_record"));
                    String image_String = cursor.getString(cursor.getColumnIndex("image"));
                    long joinedStamp = cursor.getLong(cursor.getColumnIndex("joined"));
                    UserItem item = new UserItem(userId, name, last,u_phone, label, "user", ab_record, true, image_String, status, 0L);
                    // Contact rows are tagged as coming via contacts, and that source value is
                    // sent as 'src' for each poll recipient.
                    item.setUserSource(USER_SOURCE.SourceViaContact.getValue());
                    item.setJoinedStamp(joinedStamp);
                    pollRecipients.put(userId, item);
                    cursor.moveToNext();
                }
                // Closed before the matches merge, once every row has been copied into a UserItem.
                cursor.close();

                //Facebook matches
                ArrayList<UserItem> fbMatches = MatchesCache.getInstance().getMatches();
                // Cached matches only fill gaps: an id already loaded from contacts keeps the
                // contact's item and its source.
                for(UserItem item : fbMatches){
                    String userId = item.getUserId();
                    if(!pollRecipients.containsKey(userId)){
                        pollRecipients.put(userId, item);
                    }
                }

                subscriber.onNext(null);
                subscriber.onCompleted();

            }
        }).subscribe();
    }

    @Override
    public void onCreationCanceled() {
        // Two reports are sent: one carrying the details from getCancelObject, then a plain one
        // with the same event name.
        funnelUtil.sendFunnelReport("create status - cancelled", getCancelObject(), true);
        funnelUtil.sendFunnelReport("create status - cancelled");
    }

    public JSONObject getCancelObject(){
        JSONObject response = new JSONObject();

        // Built from the key set of timeRecord, so the array holds each distinct time once, in
        // HashMap iteration order rather than the order chosen.
        JSONArray timeRecord = new JSONArray(this.timeRecord.keySet());
        try {
            // Counts explicit invitees only; a null map reports 0.
            response.put("with", inviteeList != null ? inviteeList.size() : 0);
            response.put("time", timeRecord);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public String getSelectedActivity() {
        return selectedPhrase;
    }

    @Override
    public void sendStatus(@Nullable final String selectedPath,
                           @Nullable final Photo selectedFlickrPhoto,
                           @Nullable final String selectedGiphyUrl,
                           final boolean replaceCover){

        // The finished event is reported before the request is built, so it is sent whether or not
        // the server call succeeds.
        funnelUtil.sendFunnelReport("create status - finished");
        // Progress is turned off only in onError; on success the view takes over through
        // onGroupUpCreated.
        view.showProgress(true);
        JSONObject request = getSendRequest();

        Api api = ApiUtil.getApi(view.getApplication());

        // The map runs sendTask before the result reaches the main thread, so the local writes and
        // any blocking cover upload finish before onGroupUpCreated is called; a missing body or
        // unreadable response emits null instead.
        final Observable<String> stringObservable = api.sendStatus(new TypedJsonString(request.toString()), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        if(response != null){
                            String stringResponse = ApiUtil.toString(response);
                            if(stringResponse != null){
                                return sendTask(stringResponse, selectedPath, selectedFlickrPhoto, selectedGiphyUrl, replaceCover);
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.computation());

        Subscription subscription = stringObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        // Any error, including one thrown inside sendTask, lands here: progress
                        // stops, an error toast shows and the send button is re-enabled for a
                        // retry.
                        Timber.e(e, e.getMessage());
                        view.showProgress(false);
                        view.showToast(view.getContext().getString(R.string.gu_creation_create_error_message));
                        view.setFABEnabled(true);
                    }

                    @Override
                    public void onNext(String result) {
                        // result is the server's 'result' string, an empty string when that key is
                        // missing, or null when no body or JSON could be read.
                        view.onGroupUpCreated(result);
                    }

                });
        view.addSubscription(subscription);
    }

    /**
     * Handles the send status response: stores the status and its recipients locally
     * and uploads the cover image if there is one
     *
     * @param selectedPath The selected path of the photo
     * @param selectedFlickrPhoto The selected flickr photo
     * @param selectedGiphyUrl The selected GIF
     * @param replaceCover True if previous cover images will be replaced
     */
    private String sendTask(@NonNull String stringResponse, @Nullable String selectedPath, @Nullable Photo selectedFlickrPhoto, @Nullable String selectedGiphyUrl, boolean replaceCover){
        try {
            // A malformed body jumps to the outer catch, and sendTask returns null.
            JSONObject response = new JSONObject(stringResponse);

            if(response != null){

                final ArrayList<Status> statusList = new ArrayList<>();

                Timber.d("Send Status: %s", response.toString());

                // Reset first, so a response without status_id leaves 0, which later blocks the
                // cover upload.
                statusId = 0;
                try {
                    statusId = response.getInt("status_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                long now = System.currentTimeMillis()/1000L;
                // Creation and update times both use the current epoch second, narrowed to int.
                int inSecs = (int) (now);

                double placeLat = statusPlaceLocation != null ? statusPlaceLocation.latitude : 0, placeLong = statusPlaceLocation != null ? statusPlaceLocation.longitude : 0;
                String placeName = statusPlaceName != null ? statusPlaceName : "", placeAdress = statusPlaceAddress != null ? statusPlaceAddress : "";
                // The share link is the resource pattern formatted with the new id; when status_id
                // is missing it is formatted with 0.
                String shortUrl = String.format(view.getContext().getString(R.string.status_url), statusId);
                String coverUrl = "";

                UserUtil userUtil = UserUtil.getInstance();

                // The sender is the signed-in user, taken from the UserUtil singleton.
                User user = new User(userUtil.mId, userUtil.firstName, userUtil.lastName, userUtil.imageTimestamp);

                // The new status is stored locally with the chosen place (0 coordinates and blank
                // names when none was chosen), so a later updateStatus re-sends it. It is marked as
                // read so it does not show as unread to its own sender.
                Status statusModel = new Status(statusId, selectedPhrase, user, inSecs, inSecs, 0, 0d, 0d, placeLat, placeLong, placeName, placeAdress, statusPlacePhotoRefId, 0, coverUrl, (int) statusTimeStamp, 0, shortUrl, 1, 1, 0.0, 0, 0, 0, null, statusVisibility);
                statusModel.setRead(1);

                statusList.add(statusModel);

                BroadcastContract.addStatus(statusList);

                String mId = UserUtil.getInstance().mId;

                // Invitees are stored under the sender's id only when the map is present and
                // non-empty; index access walks them in the ArrayMap's own order.
                if(inviteeList != null) {
                    int inviteeSize = inviteeList.size();
                    if (inviteeSize != 0) {
                        ArrayList<StatusResponse> invitees = new ArrayList<>();
                        for (int i = 0; i < inviteeSize; i++) {
                            UserItem userItem = inviteeList.valueAt(i);

                            // Each recipient row carries the new status id and a User built from
                            // the invitee's id, names and image stamp; the two zero arguments are
                            // the same for every invitee.
                            StatusBroadcastRecipient recipient = new StatusBroadcastRecipient(statusId, 0,
                                    new User(userItem.getUserId(), userItem.getFirstName(), userItem.getLastName(), userItem.getImageStamp()), 0);

                            invitees.add(recipient);
                        }
                        InviteRecipientContract.addStatusRecipient(mId, invitees);
                    }
                }

                // A cover upload needs a real id and at least one image source; uploadPhoto blocks
                // until the server answers, so this thread waits here.
                if (statusId != 0 && (selectedPath != null || selectedFlickrPhoto != null || selectedGiphyUrl != null)) {

                    uploadPhoto(statusId, selectedPath, selectedFlickrPhoto, selectedGiphyUrl, replaceCover);
                }

                try {
                    // A response without 'result' still counts as delivered: an empty string is
                    // returned rather than null.
                    return response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "";
                }

            }else {
                return null;
            }
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
        }
        return null;
    }

    /**
     * Builds the create request from the presenter's current state. A JSONException in the main
     * block stops the fields after it, but total_reach and start_time are added afterwards in
     * their own try blocks.
     */
    public JSONObject getSendRequest(){
        JSONObject toSend = new JSONObject();

        String statusMessage = selectedPhrase;

        try {
            // The user id is sent as a number, so it must parse as an int.
            toSend.put("id", Integer.valueOf(UserUtil.getInstance().mId));
            toSend.put("username", UserUtil.getInstance().mUsername);
            toSend.put("deviceid", UserUtil.getInstance().deviceId);
            toSend.put("message", statusMessage);
            // latitude and longitude are the device's position from UserUtil; the chosen place
            // travels separately in the s-prefixed fields below.
            toSend.put("latitude", UserUtil.getInstance().lat);
            toSend.put("longitude", UserUtil.getInstance().lng);
            toSend.put("show_in_public", statusVisibility);

            if (statusPlaceLocation != null) {
                toSend.put("slatitude", statusPlaceLocation.latitude);
                toSend.put("slongitude", statusPlaceLocation.longitude);
                toSend.put("slocation", statusPlaceName);
                toSend.put("saddress", statusPlaceAddress);

                // The photo reference is optional even when a place is set.
                if (statusPlacePhotoRefId != null) {
                    toSend.put("photo_reference_id", statusPlacePhotoRefId);
                }
            }

            // One contacts array collects the non-user entries from both the poll list and the
            // invitees.
            JSONArray contacts = new JSONArray();

            //Create poll recipients for My Friends
            if(statusVisibility) {

                // This local array shadows the field of the same name, so the field's values are
                // read through this.pollRecipients.
                JSONArray pollRecipients = new JSONArray();

                // Copied to a list before iterating, with each value cast to UserItem.
                ArrayList<Item> selectedCrew = new ArrayList<>(this.pollRecipients.values());

                for (Item item : selectedCrew) {
                    try {
                        JSONObject userObject = new JSONObject();
                        UserItem friendItem = (UserItem) item;
                        // Items of type 'user' go to poll_recipients by numeric id and source; any
                        // other type is sent as a contact with a blank last name and its
                        // getEmailPhone value as the number.
                        if(friendItem.getType().equals("user")) {
                            userObject.put("id", Integer.valueOf(friendItem.getUserId()));
                            userObject.put("src", friendItem.getUserSource());
                            pollRecipients.put(userObject);
                        } else {
                            userObject.put("first_name", friendItem.getFirstName());
                            userObject.put("last_name", "");
                            userObject.put("number", friendItem.getEmailPhone());
                            contacts.put(userObject);
                        }
                    } catch (NumberFormatException | JSONException e) {
                        // A non-numeric id or JSON error drops just that item, and the loop goes
                        // on.
                        e.printStackTrace();
                    }
                }

                // poll_recipients is left out entirely when empty, and only a non-empty list sets
                // myfriendsBoolean.
                if(pollRecipients.length() != 0) {
                    toSend.put("poll_recipients", pollRecipients);
                    myfriendsBoolean = true;
                }
            }

            // Create broadcast recipients for invited friends
            JSONArray broadcastRecipients = new JSONArray();
            if(inviteeList != null) {
                for (UserItem friendItem : inviteeList.values()) {
                    try {
                        // Clears each invitee's selected flag as a side effect of building the
                        // request; these are the objects the view supplied in setInviteeMap.
                        friendItem.setSelected(false);
                        if(friendItem.getType().equals("user")) {
                            JSONObject userObject = new JSONObject();
                            userObject.put("id", Integer.valueOf(friendItem.getUserId()));
                            userObject.put("src", friendItem.getUserSource());
                            broadcastRecipients.put(userObject);
                        } else {
                            JSONObject contactObject = new JSONObject();
                            // Unlike poll contacts, invitee contacts carry their real last name.
                            contactObject.put("number", friendItem.getEmailPhone());
                            contactObject.put("first_name", friendItem.getFirstName());
                            contactObject.put("last_name", friendItem.getLastName());
                            contacts.put(contactObject);
                        }

                    } catch (NumberFormatException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                // broadcast_recipients is added only when at least one invitee is a user.
                if(broadcastRecipients.length() != 0) {
                    toSend.put("broadcast_recipients", broadcastRecipients);
                }
            }

            // contacts is always present in the request, as an empty array when there are no
            // non-user entries.
            toSend.put("contacts", contacts);

            if(contacts.length() != 0) {
                toSend.put("contacts", contacts);
            }

            // blast_id is sent only when setBlastId gave a nonzero value.
            if(blastId != 0){
                toSend.put("blast_id", blastId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Total reach counts everyone loaded as a poll recipient plus the invitees, even when
            // visibility is off and no poll recipients were sent.
            toSend.put("total_reach", getTotalReach());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // start_time is left out only when the timestamp is 0; by default it is the second the
        // presenter was created.
        if(statusTimeStamp != 0) {
            try {
                toSend.put("start_time", statusTimeStamp);
            } catch (JSONException e) {}
        }
        Timber.d("Send Status request: %s", toSend.toString());

        return toSend;
    }

    /**
     * Adds the two map sizes without removing overlap: 5 loaded recipients and 3 invitees give 8,
     * even if an invitee is also in the poll map.
     */
    public int getTotalReach(){
        int poll = pollRecipients.size();
        int broadcast = inviteeList != null ? inviteeList.size() : 0;
        return poll + broadcast;
    }

    /**
     * Uploads a cover image if there is one for the status
     *
     * @param statusId The id of the status
     * @param selectedPath The selected path of the photo
     * @param selectedFlickrPhoto The selected flickr photo
     * @param selectedGiphyUrl The selected GIF
     * @param replaceCover True if previous cover images will be replaced
     */
    private void uploadPhoto(final long statusId, @Nullable final String selectedPath, @Nullable final Photo selectedFlickrPhoto, @Nullable final String selectedGiphyUrl, final boolean replaceCover){

        int size;
        // getConnection returning 1 gives a 1600 target, and anything else 1200; the value is
        // passed to getTypedFileAndSize as both width and height.
        if(NetworkFunctions.getConnection(view.getApplication()) == 1) {
            size = 1600;
        } else {
            size = 1200;
        }

        UserUtil userUtil = UserUtil.getInstance();
        // These form fields go with the multipart file upload only; the URL branch sends its own
        // JSON instead.
        HashMap<String, String> photoMap = new HashMap<>();
        photoMap.put("latitude", String.valueOf(userUtil.lat));
        photoMap.put("longitude", String.valueOf(userUtil.lng));
        // set_cover is always true, so any image chosen here becomes the status cover.
        photoMap.put("set_cover", "true");
        photoMap.put("replace_cover_image", String.valueOf(replaceCover));

        if(selectedPath != null) {
            final String type;
            // The type is chosen by '.gif' appearing anywhere in the path; every other path is
            // treated as JPEG.
            if (selectedPath.contains(".gif")) {
                type = "image/gif";
                // The file name is millis_userId_statusId plus the extension, so user 7 and status
                // 42 give '<millis>_7_42.gif'.
                photoMap.put("filename", System.currentTimeMillis() + "_" + userUtil.mId + "_" + statusId + ".gif");
            } else {
                type = "image/jpeg";
                photoMap.put("filename", System.currentTimeMillis() + "_" + userUtil.mId + "_" + statusId + ".jpg");
            }

            // The Api instance is created for the chosen MIME type.
            Api api = ApiUtil.getApi(view.getApplication(), type);
            // The pair's right side holds the width, then the height, of the produced file.
            Pair<TypedFile, List<Integer>> filePair = ImageServices.getTypedFileAndSize(view.getApplication(), selectedPath, type, size, size);

            final TypedFile file;

            if (filePair != null) {
                file = filePair.getLeft();
            } else {
                file = null;
            }

            // When no file could be produced, nothing is uploaded and no error is reported.
            if (file != null) {

                List<Integer> sizes = filePair.getRight();
                int width = sizes.get(0);
                int height = sizes.get(1);

                photoMap.put("width", String.valueOf(width));
                photoMap.put("height", String.valueOf(height));

                // toBlocking makes this thread wait. The predicate always returns false, so no
                // item matches and firstOrDefault waits for the stream to complete and returns
                // null, while the predicate still stores the cover on an 'ok' response.
                api.uploadGroupUpPhoto(file, statusId, userUtil.getAuthMap(), photoMap, userUtil.mToken).toBlocking().firstOrDefault(null, new Func1<Response, Boolean>() {
                    @Override
                    public Boolean call(Response retroResponse) {
                        if (retroResponse != null) {
                            String stringResponse = ApiUtil.toString(retroResponse);

                            Timber.d("UPLOAD RESPONSE: %s", stringResponse);

                            try {
                                JSONObject response = new JSONObject(stringResponse);
                                // Only an 'ok' result with image_url and image_id updates the
                                // local cover; any JSON problem is ignored.
                                if (response.getString("result").equals("ok")) {
                                    String imageUrl = response.getString("image_url");
                                    int imageId = response.getInt("image_id");

                                    BroadcastContract.setCover(statusId, imageId, imageUrl, replaceCover);
                                }
                            } catch (JSONException e) {
                            }
                        }
                        return false;
                    }
                });
            }

        } else {
            // With no local file, the image is sent by URL, and a Flickr photo takes priority over
            // a GIF URL when both are given.
            final JSONObject request = new JSONObject();
            if(selectedFlickrPhoto != null) {
                UserUtil user = UserUtil.getInstance();
                try {
                    request.put("id", Integer.valueOf(user.mId));
                    request.put("username", user.mUsername);
                    request.put("deviceid", UserUtil.getInstance().deviceId);
                    request.put("content-type", "image/jpeg");
                    request.put("set_cover", true);
                    request.put("replace_cover_image", replaceCover);
                    // The Flickr photo's medium-size URL is what gets sent and is later stored as
                    // the cover URL.
                    request.put("url", selectedFlickrPhoto.getMediumUrl());
                } catch (JSONException e) {
                }
            } else if(selectedGiphyUrl != null) {

                UserUtil user = UserUtil.getInstance();
                try {
                    request.put("id", Integer.valueOf(user.mId));
                    request.put("username", user.mUsername);
                    // In the GIF request the device id carries an 'and|' prefix, unlike the Flickr
                    // request and the other requests here.
                    request.put("deviceid", "and|" + UserUtil.getInstance().deviceId);
                    request.put("content-type", "image/gif");
                    request.put("set_cover", true);
                    request.put("replace_cover_image", replaceCover);
                    request.put("url", selectedGiphyUrl);
                } catch (JSONException e) {
                }

            }

            Api api = ApiUtil.getApi(view.getApplication());
            // Blocks like the file upload, but this predicate returns true, so firstOrDefault
            // returns as soon as the first response is handled.
            api.addGroupUpPhoto(new TypedJsonString(request.toString()), statusId, userUtil.getAuthMap(), userUtil.mToken).toBlocking().firstOrDefault(null, new Func1<Response, Boolean>() {
                @Override
                public Boolean call(Response retroResponse) {

                    if(retroResponse != null) {
                        String stringResponse = ApiUtil.toString(retroResponse);

                        Timber.d("UPLOAD RESPONSE: %s", stringResponse);

                        try {
                            JSONObject response = new JSONObject(stringResponse);
                            if (response.getString("result").equals("ok")) {
                                // The stored cover URL is the one that was sent, not one from the
                                // response; only the image id comes from the server.
                                String imageUrl = request.getString("url");
                                int imageId = response.getInt("image_id");

                                BroadcastContract.setCover(statusId, imageId, imageUrl, replaceCover);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * These getters expose the place last set by onPlaceChanged, and each is null if none was set.
     */
    @Override
    public String getPlacePhotoReference() {
        return statusPlacePhotoRefId;
    }

    @Override
    public LatLng getStatusPlaceLocation() {
        return statusPlaceLocation;
    }

    @Override
    public String getPlaceName() {
        return statusPlaceName;
    }

    @Override
    public String getPlaceAddress() {
        return statusPlaceAddress;
    }

    @Override
    public void onPlaceChanged(String placeName, String placeAddress, LatLng placeLocation, String placePhotoRefId) {
        // All four parts are replaced together, so passing a null location drops the place from
        // the next send request.
        statusPlaceName = placeName;
        statusPlaceAddress = placeAddress;
        statusPlaceLocation = placeLocation;
        statusPlacePhotoRefId = placePhotoRefId;
    }

    @Override
    public ArrayMap<String, UserItem> getInviteeMap() {
        // Returns the stored map itself, or null before setInviteeMap has run.
        return inviteeList;
    }

    @Override
    public void setInviteeMap(ArrayMap<String, UserItem> inviteeMap) {
        // Stored by reference; getSendRequest later clears each item's selected flag.
        this.inviteeList = inviteeMap;
    }

    @Override
    public boolean isFriendsAll() {
        return friendsAll;
    }

    @Override
    public void setFriendsAll(boolean friendsAll) {
        this.friendsAll = friendsAll;
    }

    @Override
    public boolean isAvailAll() {
        return availAll;
    }

    @Override
    public void setAvailAll(boolean availAll) {
        this.availAll = availAll;
    }

    @Override
    public boolean isLikeAll() {
        return likeAll;
    }

    @Override
    public void setLikeAll(boolean likeAll) {
        this.likeAll = likeAll;
    }

    @Override
    public boolean isMyFriendsBoolean() {
        return myfriendsBoolean;
    }

    @Override
    public void setMyFriendsBoolean(boolean myFriendsBoolean) {
        this.myfriendsBoolean = myFriendsBoolean;
    }

    @Override
    public boolean isPrevAll() {
        return prevAll;
    }

    @Override
    public void setPrevAll(boolean prevAll) {
        this.prevAll = prevAll;
    }

    @Override
    public void onVisibilityChanged(boolean isPublic) {
        // Takes effect on the next getSendRequest, where it both sets show_in_public and decides
        // whether poll recipients are included.
        statusVisibility = isPublic;
    }

    @Override
    public boolean getGroupUpVisibility() {
        return statusVisibility;
    }

    @Override
    public void updateStatus(final long statusId){
        // Re-sends the stored status with no new image and no listener.
        updateStatus(statusId, null, null, null, null, false);
    }

    @Override
    public void updateStatus(@NonNull final long statusId,
                             @Nullable final String selectedPath,
                             @Nullable final Photo selectedFlickrPhoto,
                             @Nullable final String selectedGiphyUrl,
                             @Nullable final GroupUpMain.StatusUpdateListener updateListener,
                             final boolean replaceCover){
        // The update request is rebuilt entirely from the local row, so the local fields must
        // already hold the desired values.
        Cursor status = BroadcastContract.getBroadcastById(statusId);

        // With no stored row, no request is made and the user gets no message.
        if(!status.moveToFirst()){
            status.close();
        }else{
            status.getString(status.getColumnIndex("sender_id"));
            final String message = status.getString(status.getColumnIndex("message"));

            final double statusLat = status.getDouble(status.getColumnIndex("place_lat"));
            final double statusLong = status.getDouble(status.getColumnIndex("place_lng"));

            // The place is always sent from the stored coordinates, so a status stored without a
            // place is re-sent as 0,0 with its stored names.
            final LatLng placeLocation = new LatLng(statusLat, statusLong);

            final String statusPlaceName = status.getString(status.getColumnIndex("place_name"));
            final String statusPlaceAddress = status.getString(status.getColumnIndex("place_address"));
            final String placePhotoRefId = status.getString(status.getColumnIndex("place_photo_ref_id"));
            // Start time and cover id are read as ints; a cover id of 0 means none and leaves
            // cover_image_id out.
            final int startTime = status.getInt(status.getColumnIndex("start_time"));
            final int coverImageId = status.getInt(status.getColumnIndex("image_id"));

            // Closed once every column is copied into the finals used by the request and the
            // response handler.
            status.close();

            JSONObject toSend = new JSONObject();

            UserUtil userUtil = UserUtil.getInstance();

            try {
                // Here the id is sent as a string, unlike the numeric id in the create request.
                toSend.put("id", userUtil.mId);
                toSend.put("username", userUtil.mUsername);
                toSend.put("deviceid", userUtil.deviceId);

                toSend.put("status_id", statusId);
                toSend.put("message", message);

                toSend.put("longitude", userUtil.lng);
                toSend.put("latitude", userUtil.lat);

                if (placeLocation != null) {
                    toSend.put("slatitude", placeLocation.latitude);
                    toSend.put("slongitude", placeLocation.longitude);
                    toSend.put("slocation", statusPlaceName);
                    toSend.put("saddress", statusPlaceAddress);

                    if (placePhotoRefId != null) {
                        toSend.put("photo_reference_id", placePhotoRefId);
                    }
                }

                toSend.put("start_time", startTime);

                if(coverImageId != 0) {
                    toSend.put("cover_image_id", coverImageId);

                }

                Timber.d("Update GroupUp request: %s", toSend.toString());


            } catch (JSONException e) {
            }

            Api api = ApiUtil.getApi(view.getApplication());
            // The map checks the result and, on 'ok', writes the same values back to the broadcast
            // and history tables before any cover upload.
            Observable<String> observable = api.updateStatus(new TypedJsonString(toSend.toString()), userUtil.mToken)
                    .map(new Func1<Response, String>() {
                        @Override
                        public String call(Response response) {
                            if(response != null){
                                String stringResponse = ApiUtil.toString(response);
                                if (stringResponse != null) {
                                    try{
                                        final JSONObject jsonResponse = new JSONObject(stringResponse);
                                        String result = jsonResponse.getString("result");
                                        if (result.equals("ok")) {
                                            BroadcastContract.updateBroadcast(statusId, message, startTime,
                                                    statusPlaceName,
                                                    statusPlaceAddress,
                                                    placeLocation,
                                                    placePhotoRefId);
                                            // History receives only the message, time, place name
                                            // and location.
                                            HistoryContract.updateBroadcast(statusId, message, startTime, statusPlaceName, placeLocation);



                                            // Unlike sendTask, no nonzero-id check guards this
                                            // upload, and it blocks inside the map just as in the
                                            // create path.
                                            if (selectedPath != null || selectedFlickrPhoto != null || selectedGiphyUrl != null) {

                                                uploadPhoto(statusId, selectedPath, selectedFlickrPhoto, selectedGiphyUrl, replaceCover);
                                            }

                                            // Only an 'ok' result is returned; anything else
                                            // becomes null, and the view shows the failure toast.
                                            return result;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            return null;
                        }
                    });
            Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            // Errors are only logged here: no toast and no listener call.
                            Timber.e(e, e.getMessage());
                        }

                        @Override
                        public void onNext(String result) {
                            if(result != null) {
                                view.showToast("GroupUp successfully updated");

                                // The listener runs only after a successful update.
                                if(updateListener != null){
                                    updateListener.onStatusUpdated();
                                }

                            } else {
                                view.showToast("GroupUp couldn't be updated. Please try again");
                            }

                        }
                    });
            view.addSubscription(subscription);
        }
    }

    @Override
    public void getPhrases() {
        // A fresh list on each call, so a second getPhrases does not append to the phrases already
        // shown.
        phrasesArray = new ArrayList<>();

        Api api = ApiUtil.getApi(view.getApplication());
        Observable<String> observable = api.getPhrasesWithCustom(UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        if(response != null){
                            String stringResponse = ApiUtil.toString(response);
                            if(stringResponse != null){
                                try {
                                    JSONObject jsonResponse = new JSONObject(stringResponse);

                                    Timber.d("Phrases Response: %s", jsonResponse.toString());

                                    // A response without 'phrases' still returns its result, with
                                    // an empty list.
                                    if(jsonResponse.has("phrases")) {
                                        JSONArray phrasesJsonArray = jsonResponse.getJSONArray("phrases");

                                        // Walks indices 0 to length-1; a phrase missing a field
                                        // aborts the rest and leaves the earlier ones in the list.
                                        for(int i = 0; i <= phrasesJsonArray.length() - 1; i++){
                                            JSONObject object = phrasesJsonArray.getJSONObject(i);
                                            int phraseId = object.getInt("phrase_id");
                                            String phraseString = object.getString("phrase");
                                            String keywords = object.getString("keywords");
                                            // Category is not read from the response and stays
                                            // empty.
                                            String category = "";
                                            // Colors arrive without a hash and get one prefixed,
                                            // so 'ff0000' becomes '#ff0000'.
                                            String fgColor = "#"+object.getString("fgcolor");
                                            String bgColor =  "#"+object.getString("bgcolor");
                                            Phrase phrase = new Phrase(phraseId, phraseString, keywords, category, fgColor, bgColor);
                                            phrasesArray.add(phrase);
                                        }
                                    }
                                    // The result string only signals completion; onNext ignores
                                    // its value.
                                    return jsonResponse.getString("result");
                                } catch (JSONException e) {
                                    Timber.e(e, e.getMessage());
                                }
                            }
                        }
                        return null;
                    }
                });

        Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        // On an error the view gets the phrases loaded so far, so it still shows
                        // the "add my own" tag.
                        view.showPhrasesProgress(false);
                        view.onPhrasesLoaded(phrasesArray);
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(String result) {
                        // The view gets the list even when result is null, as after a parse
                        // failure.
                        view.showPhrasesProgress(false);
                        view.onPhrasesLoaded(phrasesArray);
                    }
                });
        view.addSubscription(subscription);
    }

    @Override
    public void setBlastId(long blastId) {
        // FunnelUtil reads this value only in onCreate, so a call made after onCreate reaches the
        // send request but not the funnel reports.
        this.blastId = blastId;
    }
}
