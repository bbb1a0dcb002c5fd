/*
 * Loads status records for a list of ids from the server in bulk, fills in sender and recipient
 * names, stores statuses and their recipients in local tables, then reads the stored broadcasts
 * back as DiscoverItem lists. The public entry point calls fetchStatusBulk, which runs parseStatus
 * on each returned status. parseStatus fills the four instance collections and queues every sender
 * and every uncached recipient in usersMap. fetchProfiles then fills those queued User objects in
 * place with one blocking request, unnamed entries are pruned, and the results are written to
 * DiscoverContract and InviteRecipientContract. A flatMap then queries DiscoverContract, so the
 * read always runs after the write. fetchDiscoverIds is separate: it empties the discover table
 * and returns the ids from the discover endpoint.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.util.JsonReader;

import com.evtetia.groupup.beans.DiscoverItem;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.DiscoverContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.interfaces.StatusResponse;
import com.evtetia.groupup.models.Status;
import com.evtetia.groupup.models.StatusBroadcastRecipient;
import com.evtetia.groupup.models.StatusPollRecipient;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import timber.log.Timber;

//discoverItems
public class DiscoverTask {
    /**
     * Maps a user id to the single User object whose names fetchProfiles will fill. parseStatus
     * writes it, fetchProfiles reads and mutates it, and the pruning loops in fetchStatusBulk look
     * users up in it.
     */
    HashMap<String, User> usersMap;
    /**
     * Statuses parsed from every bulk response on this instance. The whole list is written to
     * DiscoverContract after each response.
     */
    ArrayList<Status> statusList;
    /**
     * Recipient rows gathered by parseStatus. statusInviteResponses holds only
     * StatusBroadcastRecipient objects and statusPollResponses holds only StatusPollRecipient
     * objects, which keeps the casts in fetchStatusBulk valid. Like statusList, these fill up over
     * the instance's lifetime, and a new instance starts with all four collections empty.
     */
    ArrayList<StatusResponse> statusInviteResponses, statusPollResponses;

    public DiscoverTask() {
        usersMap = new HashMap<>();
        statusList = new ArrayList<>();
        statusInviteResponses = new ArrayList<>();
        statusPollResponses = new ArrayList<>();
    }

    /**
     * Builds the Api client from the context and returns the fetch-store-read chain. No network or
     * database work happens until the Observable is subscribed, apart from building the bulk
     * request body.
     */
    public Observable<List<DiscoverItem>> fetchDiscoverItems(final Context appContext, final List<Long> statusIds, final String authToken) {
        final Api api = ApiUtil.getApi(appContext);
        return fetchDiscover(appContext, api, statusIds, authToken);
    }

    /**
     * Chains the bulk fetch, which writes to the database, ahead of a database read. The read's
     * output is limited to statusIds and ordered by them.
     */
    private Observable<List<DiscoverItem>> fetchDiscover(final Context appContext, final Api api, final List<Long> statusIds, final String authToken) {
        return fetchStatusBulk(appContext, api, statusIds, authToken)
                .flatMap(new Func1<List<Long>, Observable<List<DiscoverItem>>>() {
                    @Override
                    public Observable<List<DiscoverItem>> call(final List<Long> longs) {
                        // The cursor is read inside OnSubscribe, so the query sees the rows that
                        // fetchStatusBulk stored just before.
                        return Observable.create(new Observable.OnSubscribe<List<DiscoverItem>>() {
                            @Override
                            public void call(Subscriber<? super List<DiscoverItem>> subscriber) {
                                List<DiscoverItem> items = new ArrayList<>();
                                Cursor discoverCursor = DiscoverContract.getBroadcastsList();
                                // For an empty cursor moveToFirst fails and isAfterLast is already
                                // true, so the loop is skipped and an empty list is emitted.
                                discoverCursor.moveToFirst();
                                while (!discoverCursor.isAfterLast()) {
                                    long statusId = discoverCursor.getLong(discoverCursor.getColumnIndex("status_id"));
                                    // Filters with the caller's statusIds, not with the id list
                                    // emitted upstream. Stored rows from other statuses are
                                    // skipped.
                                    if (statusIds.contains(statusId)) {
                                        String senderFirst = discoverCursor.getString(discoverCursor.getColumnIndex("name"));
                                        String senderLast = discoverCursor.getString(discoverCursor.getColumnIndex("last_name"));
                                        String senderId = discoverCursor.getString(discoverCursor.getColumnIndex("sender_id"));
                                        long senderTs = discoverCursor.getLong(discoverCursor.getColumnIndex("timestamp"));
                                        String photoUrl = discoverCursor.getString(discoverCursor.getColumnIndex("image_url"));
                                        String activity = discoverCursor.getString(discoverCursor.getColumnIndex("message"));
                                        // Only a stored heart_value of exactly 1 counts as liked.
                                        // 0, -1 or 2 all give false.
                                        boolean liked = discoverCursor.getInt(discoverCursor.getColumnIndex("heart_value")) == 1;
                                        User user = new User(senderId, senderFirst, senderLast, senderTs);
                                        DiscoverItem item = new DiscoverItem(statusId, user, activity);
                                        item.setLiked(liked);
                                        // A null or empty image_url leaves the item's photo URL
                                        // unset, so an empty string never replaces the default.
                                        if (photoUrl != null && !photoUrl.isEmpty()) {
                                            item.setPhotoUrl(photoUrl);
                                        }
                                        items.add(item);
                                    }
                                    discoverCursor.moveToNext();
                                }
                                // Restores the caller's id order, since cursor order is whatever
                                // the query returns. Example: for statusIds [30, 10, 20] and rows
                                // read as 10, 20, 30, the indices are 1, 2, 0, and the sorted
                                // order is 30, 10, 20. Every item passed the contains check, so
                                // indexOf never gives -1. A repeated id in statusIds uses its
                                // first position.
                                Collections.sort(items, new Comparator<DiscoverItem>() {
                                    @Override
                                    public int compare(DiscoverItem lhs, DiscoverItem rhs) {
                                        long leftId = lhs.getStatusId();
                                        long rightId = rhs.getStatusId();
                                        return Integer.valueOf(statusIds.indexOf(leftId)).compareTo(statusIds.indexOf(rightId));
                                    }
                                });
                                // Emits exactly one list, possibly empty, then completes.
                                subscriber.onNext(items);
                                subscriber.onCompleted();
                            }
                        });
                    }
                });
    }

    /**
     * Returns the ids of statuses offered by the discover endpoint for the given auth and
     * coordinates map. An empty list comes back for a null response, a result other than "ok", or
     * a missing statuses object.
     */
    public Observable<List<Long>> fetchDiscoverIds(Api api, Map<String, String> authMap, Map<String, String> coordsMap, String authToken) {
        // Runs right away when this method is called, before the returned Observable is
        // subscribed, so the table is emptied even if the request never runs or fails.
        DiscoverContract.deleteTable();
        return api.fetchStatusDiscover(authMap, coordsMap, authToken)
                .map(new Func1<Response, List<Long>>() {
                    @Override
                    public ArrayList<Long> call(final Response okResponse) {
                        ArrayList<Long> ids = new ArrayList<>();
                        if (okResponse != null) {
                            String stringResponse = ApiUtil.toString(okResponse);
                            try {
                                JSONObject jsonObject = new JSONObject(stringResponse);
                                // A missing "result" key defaults to "error", so only an explicit
                                // "ok" is accepted.
                                if (jsonObject.optString("result", "error").equals("ok")) {
                                    JSONObject statusObj = jsonObject.optJSONObject("statuses");
                                    if (statusObj != null) {
                                        // The id list sits two levels deep here, at
                                        // statuses.statuses, while the bulk endpoint in
                                        // fetchStatusBulk returns statuses at the top level.
                                        JSONArray statusesArray = statusObj.optJSONArray("statuses");
                                        if (statusesArray != null) {
                                            int arraySize = statusesArray.length();
                                            for (int i = 0; i < arraySize; i++) {
                                                JSONObject status = statusesArray.getJSONObject(i);
                                                // An entry counts only when it has both status_id
                                                // and the sender id. Entries missing either are
                                                // skipped without error.
                                                if (status.has("status_id") && status.has("id")) {
                                                    ids.add(status.getLong("status_id"));
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // The catch wraps the whole loop, so a malformed entry stops
                                // parsing there. Ids already collected before it are still
                                // returned.
                                Timber.e(e, e.getMessage());
                            }
                        }
                        return ids;
                    }
                });
    }

    /**
     * Sends one bulk request for all ids, parses each returned status, resolves names, prunes
     * unresolved rows and stores everything. It then emits the ids of the statuses in this
     * response.
     */
    private Observable<List<Long>> fetchStatusBulk(final Context appContext, final Api api, List<Long> idsList, final String authToken) {
        // The request body is built when this method is called. A JSONException partway through is
        // only logged, and the body sent is whatever was put before it.
        JSONObject request = new JSONObject();
        try {
            UserUtil userUtil = UserUtil.getInstance();
            request.put("id", userUtil.mId);
            request.put("username", userUtil.mUsername);
            request.put("deviceid", userUtil.deviceId);
            JSONArray statusIds = new JSONArray();
            for (int i = 0, size = idsList.size(); i < size; i++) {
                long id = idsList.get(i);

                statusIds.put(id);
            }
            request.put("status_ids", statusIds);
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
        }


        // The parsing, profile fetch and database writes below all run inside map on the thread
        // that delivers the response.
        return api.fetchStatusBulk(new TypedJsonString(request.toString()), authToken)
                .map(new Func1<Response, List<Long>>() {
                    @Override
                    public List<Long> call(Response okResponse) {
                        List<Long> items = new ArrayList<>();
                        if (okResponse != null) {
                            String stringResponse = ApiUtil.toString(okResponse);
                            try {
                                JSONObject jsonObject = new JSONObject(stringResponse);
                                if (jsonObject.optString("result", "error").equals("ok")) {
                                    JSONArray statusesArray = jsonObject.optJSONArray("statuses");
                                    if (statusesArray != null) {
                                        int arraySize = statusesArray.length();
                                        for (int i = 0; i < arraySize; i++) {
                                            JSONObject statusObj = statusesArray.getJSONObject(i);
                                            // parseStatus also appends recipient rows and queues
                                            // users in usersMap as side effects, so it must finish
                                            // for every status before fetchProfiles runs.
                                            Status status = parseStatus(statusObj);
                                            statusList.add(status);
                                            // The id is added before pruning, so a status removed
                                            // below for an unresolved sender still appears in the
                                            // emitted list.
                                            items.add(Long.valueOf(status.getStatusId()));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                Timber.d(e, e.getMessage());
                            }
                        }
                        // Runs even when the response was null or unparsable, using whatever
                        // usersMap already holds. It blocks until the profile request finishes.
                        fetchProfiles(appContext, api, usersMap, authToken);

                        // Walks backwards so remove(i) does not shift the entries still to be
                        // visited. parseStatus replaces the usersMap entry each time an id
                        // reappears, so fetchProfiles names only the last User object for that id.
                        // Earlier objects for the same id still have a null first name and are
                        // swapped here for the named one.
                        for (int i = statusList.size() - 1; i >= 0; i--) {
                            Status status = statusList.get(i);
                            User user = status.getSender();
                            if (user.getFirstName() == null) {
                                User userProfile = usersMap.get(user.getUserId());
                                if (userProfile != null) {
                                    status.setSender(userProfile);
                                } else {
                                    // The sender id is gone from usersMap only when fetchProfiles
                                    // got a profile without a first name, so the status is dropped
                                    // and not stored.
                                    statusList.remove(i);
                                }
                            }
                        }

                        for (int i = statusPollResponses.size() - 1; i >= 0; i--) {
                            // The cast holds because parseStatus puts only StatusPollRecipient
                            // objects in this list.
                            StatusPollRecipient pollResponse = (StatusPollRecipient) statusPollResponses.get(i);
                            User user = pollResponse.getUser();
                            if (user.getFirstName() == null) {
                                User userProfile = usersMap.get(user.getUserId());
                                if (userProfile != null) {
                                    pollResponse.setUser(userProfile);
                                } else {
                                    statusPollResponses.remove(i);
                                }
                            }
                        }

                        // Contact recipients already carry names from the status JSON, so they
                        // pass this check and are kept without a lookup.
                        for (int i = statusInviteResponses.size() - 1; i >= 0; i--) {
                            StatusBroadcastRecipient inviteResponse = (StatusBroadcastRecipient) statusInviteResponses.get(i);
                            User user = inviteResponse.getUser();
                            if (user.getFirstName() == null) {
                                User userProfile = usersMap.get(user.getUserId());
                                if (userProfile != null) {
                                    inviteResponse.setUser(userProfile);
                                } else {
                                    statusInviteResponses.remove(i);
                                }
                            }
                        }

                        // Writes the full accumulated statusList and both recipient lists, with
                        // recipients stored under the current user's id.
                        DiscoverContract.addStatus(statusList);
                        InviteRecipientContract.addStatusRecipient(UserUtil.getInstance().mId, statusInviteResponses);
                        InviteRecipientContract.addStatusRecipient(UserUtil.getInstance().mId, statusPollResponses);
                        return items;
                    }
                });
    }

    /**
     * Fetches profiles for every id in users with one blocking request and updates the matching
     * User objects in place. Ids whose profile has no first name are removed. Request, network,
     * stream and JSON failures are logged or ignored, so after a failure the map is left partly or
     * wholly unchanged.
     */
    private static void fetchProfiles(Context appContext, Api api, HashMap<String, User> users, String authToken) {
        JSONArray profileIds = new JSONArray();
        for (final String id : users.keySet()) {
            // Ids are sent as JSON integers, so every key in users has to be a numeric string.
            profileIds.put(Integer.valueOf(id));
        }
        JSONObject request = new JSONObject();
        try {
            request.put("id", UserUtil.getInstance().mId);
            request.put("username", UserUtil.getInstance().mUsername);
            // The device id is built here from the platform's ANDROID_ID with an "and|" prefix,
            // while fetchStatusBulk sends UserUtil's deviceId.
            request.put("deviceid", "and|" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            request.put("exclude_birthday", false);
            request.put("exclude_distance", false);
            request.put("ids", profileIds);

            InputStream profileStream = null;

            long startTime = System.currentTimeMillis();
            try {
                try {
                    // toBlocking().first() waits for the single response on the current thread.
                    // Any exception leaves profileStream null, and parsing is skipped.
                    profileStream = api.getProfileBulk(new TypedJsonString(request.toString()), authToken)
                            .toBlocking().first().getBody().in();
                } catch (final Exception e) {
                    Timber.e(e, e.getMessage());
                }
                if (profileStream != null) {
                    Timber.d("Profiles Bulk StatusInbox Took: " + (System.currentTimeMillis() - startTime) + "ms");
                    // Streams the body with JsonReader instead of building a JSONObject. Top-level
                    // keys other than "profiles" are skipped.
                    JsonReader jsonReader = new JsonReader(new InputStreamReader(profileStream, "UTF-8"));
                    try {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String key = jsonReader.nextName();
                            if (key.equals("profiles")) {
                                jsonReader.beginArray();
                                while (jsonReader.hasNext()) {
                                    jsonReader.beginObject();
                                    String id = null;
                                    String firstName = null;
                                    String lastName = null;
                                    String birthDay = null;
                                    double distance = 0;
                                    long imageTimestamp = 0;
                                    while (jsonReader.hasNext()) {
                                        String innerKey = jsonReader.nextName();
                                        // Unknown keys are skipped so new server fields don't
                                        // break parsing. distance and imageTimestamp stay 0 when
                                        // absent.
                                        switch (innerKey) {
                                            case "id":
                                                id = jsonReader.nextString();
                                                break;
                                            case "first_name":
                                                firstName = jsonReader.nextString();
                                                break;
                                            case "last_name":
                                                lastName = jsonReader.nextString();
                                                break;
                                            case "distance":
                                                distance = jsonReader.nextDouble();
                                                break;
                                            case "birthday":
                                                birthDay = jsonReader.nextString();
                                                break;
                                            // Only user_image_ts is read from the nested
                                            // image_info object, and its other keys are skipped.
                                            case "image_info":
                                                jsonReader.beginObject();
                                                while (jsonReader.hasNext()) {
                                                    String keyName = jsonReader.nextName();
                                                    switch (keyName) {
                                                        case "user_image_ts":
                                                            imageTimestamp = jsonReader.nextLong();
                                                            break;
                                                        default:
                                                            jsonReader.skipValue();
                                                            break;
                                                    }
                                                }
                                                jsonReader.endObject();
                                                break;
                                            default:
                                                jsonReader.skipValue();
                                                break;
                                        }
                                    }
                                    jsonReader.endObject();
                                    if (firstName != null) {
                                        // Mutates the same User object that parseStatus stored, so
                                        // statuses and recipients holding that object get the
                                        // names without any reassignment.
                                        User user = users.get(id);
                                        user.setFirstName(firstName);
                                        user.setLastName(lastName);
                                        user.setImageTimestamp(imageTimestamp);
                                        user.setBirthDay(birthDay);
                                        user.setDistance(distance);
                                        RefreshUsersTask.UserProfile userProfile = new RefreshUsersTask.UserProfile(id, firstName, lastName, imageTimestamp);
                                        // Caching the profile lets later parseStatus calls name
                                        // this user from ProfileCache and skip adding the user to
                                        // usersMap.
                                        ProfileCache.getInstance().putProfile(id, userProfile);
                                    } else {
                                        // Removing the id marks it unresolved, and the pruning
                                        // loops in fetchStatusBulk then drop the rows that
                                        // reference it.
                                        users.remove(id);
                                    }
                                }
                                jsonReader.endArray();
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                    } finally {
                        jsonReader.close();
                    }
                }
            } catch (IOException e) {
                // An IOException partway through the stream keeps the profiles already applied and
                // leaves the rest of the map untouched.
                e.printStackTrace();
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Turns one status JSON object into a Status. It also appends rows to statusInviteResponses
     * and statusPollResponses and queues unnamed users in usersMap. Each field is read in its own
     * try, so a missing or mistyped field keeps its default and parsing continues.
     */
    private Status parseStatus(JSONObject status) {
        String statusSender = "";
        int statusId = 0;
        String message = "";
        int timeCreated = 0;
        int timeUpdated = 0;
        int broadcastStatus = -1;
        double statusLat = 0.0;
        double statusLong = 0.0;
        int start = 0;
        int end = 0;
        double placeLat = 0.0;
        double placeLong = 0.0;
        String placeName = "";
        String placeAddress = "";
        String placePhotoRefId = "";
        String shortUrl = "";
        int savePhotos = 1, pushNotifications = 1;
        int coverImageId = 0;
        String imageUrl = "";
        double distance = 0.0;
        int broadcastSource = 0, muted = 0, broadcastHeartValue = 0;
        StringBuilder mediaUrls = new StringBuilder();
        JSONObject recipientsArray = null;
        JSONArray pollRecipientsArray = null;
        JSONArray contactsArray = null;

        try {
            // The sender id comes from the numeric "id" field and is stored as a string. If it is
            // missing, the sender id stays empty.
            statusSender = String.valueOf(status.getInt("id"));
        } catch (JSONException ignored) {
        }

        try {
            statusId = status.getInt("status_id");
        } catch (JSONException ignored) {
        }

        try {
            status.getInt("gid");
        } catch (JSONException ignored) {
        }

        try {
            message = status.getString("message");
        } catch (JSONException ignored) {
        }

        try {
            timeCreated = status.getInt("time_created");
        } catch (JSONException ignored) {
        }

        try {
            timeUpdated = status.getInt("last_updated");
        } catch (JSONException ignored) {
        }

        try {
            statusLat = status.getDouble("latitude");
        } catch (JSONException ignored) {
        }

        try {
            statusLong = status.getDouble("longitude");
        } catch (JSONException ignored) {
        }

        // These five fields share one try, so the first missing one stops the rest. Example: if
        // slatitude and slongitude exist but slocation does not, the coordinates are set while the
        // name, address and photo reference stay empty.
        try {
            placeLat = status.getDouble("slatitude");
            placeLong = status.getDouble("slongitude");
            placeName = status.getString("slocation");
            placeAddress = status.getString("saddress");
            placePhotoRefId = status.getString("photo_reference_id");
        } catch (JSONException ignored) {
        }

        try {
            distance = status.getDouble("distance");
        } catch (JSONException ignored) {
        }

        try {
            // Both flags default to 1 and become 0 only on an explicit false. A missing
            // GUPushNotificationsEnabled throws before the auto-save flag is read, so savePhotos
            // stays 1.
            JSONObject settings = status.getJSONObject("settings");
            //if false set value to 0 else leave 1
            if (!settings.getBoolean("GUPushNotificationsEnabled")) {
                pushNotifications = 0;
            }
            if (!settings.getBoolean("GUAutoSaveGroupUpImages")) {
                savePhotos = 0;
            }
        } catch (JSONException ignored) {
        }

        try {
            start = status.getInt("start_time");
        } catch (JSONException ignored) {
        }

        try {
            end = status.getInt("end_time");
        } catch (JSONException ignored) {
        }

        try {
            // Must be parsed before the images loop, which compares each image_id against it.
            // Without cover_image_id it stays 0, and an image with id 0 would be taken as the
            // cover.
            coverImageId = status.getInt("cover_image_id");
        } catch (JSONException ignored) {
        }

        try {
            shortUrl = status.getString("short_url");
        } catch (JSONException ignored) {
        }

        try {
            // The cover image goes to imageUrl and all the others are joined with commas in array
            // order. Example: with coverImageId 7 and images 7, 8 and 9, imageUrl is url7 and
            // mediaUrls is "url8,url9". An image without image_id ends the loop, and the URLs
            // collected before it are kept.
            JSONArray images = status.getJSONArray("images");
            for (int imageIndex = 0; imageIndex <= images.length() - 1; imageIndex++) {
                JSONObject image = images.getJSONObject(imageIndex);
                if (image.getInt("image_id") == coverImageId) {
                    imageUrl = image.getString("image_url");
                } else {
                    if (mediaUrls.length() == 0)
                        mediaUrls.append(image.getString("image_url"));
                    else
                        mediaUrls.append(",").append(image.getString("image_url"));
                }
            }
        } catch (JSONException ignored) {
        }

        try {
            // recipient_status is an object whose values are recipient records, so the records are
            // visited through its keys.
            recipientsArray = status.getJSONObject("recipient_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (recipientsArray != null) {
            Iterator<String> iterator = recipientsArray.keys();
            while (iterator.hasNext()) {
                JSONObject recipient = null;
                try {
                    recipient = recipientsArray.getJSONObject(iterator.next());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (recipient != null) {
                    try {
                        String recipientId = recipient.getString("id");
                        int recipientStatus = recipient.getInt("status");
                        recipient.getInt("last_updated"); //TODO: set last updated time too?
                        int recipientSource = 0; //make sure its null safe just in case
                        try {
                            recipientSource = recipient.getInt("src");
                        } catch (JSONException | NumberFormatException e) {
                            Timber.e(e, e.getMessage());
                        }

                        // The current user's own entry sets broadcastStatus and broadcastSource.
                        // If the user is absent, broadcastStatus stays -1.
                        if (recipientId.equals(UserUtil.getInstance().mId)) {
                            broadcastStatus = recipientStatus;
                            broadcastSource = recipientSource;
                        }
                        User user = new User(recipientId);
                        // A cached profile names the user at once. Otherwise the user is queued in
                        // usersMap for fetchProfiles and the pruning in fetchStatusBulk. Every
                        // invite recipient is added, whatever its status value.
                        RefreshUsersTask.UserProfile userProfile = ProfileCache.getInstance().getProfile(recipientId);
                        if (userProfile == null) {
                            usersMap.put(recipientId, user);
                        } else {
                            user.setFirstName(userProfile.getFirstName());
                            user.setLastName(userProfile.getLastName());
                            user.setImageTimestamp(userProfile.getProfileTs());
                        }
                        StatusBroadcastRecipient statusBroadcastRecipient = new StatusBroadcastRecipient(statusId, recipientStatus, user, 0);
                        statusBroadcastRecipient.setUserSource(recipientSource);
                        statusInviteResponses.add(statusBroadcastRecipient);
                    } catch (JSONException ignored) {

                    }
                }
            }
        }
        try{
            // poll_recipients is an array, unlike recipient_status, so it is walked by index.
            pollRecipientsArray = status.getJSONArray("poll_recipients");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (pollRecipientsArray != null) {
            for (int i = 0; i < pollRecipientsArray.length(); i++) {
                JSONObject recipient = null;
                try {
                    recipient = pollRecipientsArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (recipient != null) {
                    try {
                        String recipientId = recipient.getString("id");
                        int value = recipient.getInt("value");
                        int recipientSource = 0; //make sure its null safe just in case
                        try {
                            recipientSource = recipient.getInt("src");
                        } catch (JSONException | NumberFormatException e) {
                            Timber.e(e, e.getMessage());
                        }
                        if(recipientId.equals(UserUtil.getInstance().mId)){
                            broadcastHeartValue = value;
                            // Poll entries are parsed after recipient_status, so when the current
                            // user appears in both, the poll entry's src overwrites
                            // broadcastSource.
                            broadcastSource = recipientSource;
                        }
                        // A value of 0 means no response. Such entries only update the current
                        // user's fields and add no row.
                        if(value != 0) {
                            //only add if user responded
                            User user = new User(recipientId);
                            RefreshUsersTask.UserProfile userProfile = ProfileCache.getInstance().getProfile(recipientId);
                            if (userProfile == null) {
                                usersMap.put(recipientId, user);
                            } else {
                                user.setFirstName(userProfile.getFirstName());
                                user.setLastName(userProfile.getLastName());
                                user.setImageTimestamp(userProfile.getProfileTs());
                            }
                            StatusPollRecipient statusPollRecipient = new StatusPollRecipient(statusId, value, user, 0);
                            statusPollRecipient.setUserSource(recipientSource);
                            statusPollResponses.add(statusPollRecipient);
                        }
                    } catch (JSONException ignored) {

                    }
                }
            }
        }

        try {
            // Contacts become invite rows keyed by phonehash, with status 0, source
            // SourceViaContact and a final argument of 1, where server recipients use 0.
            contactsArray = status.getJSONArray("contacts");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (contactsArray != null) {
            for (int i = 0; i < contactsArray.length(); i++) {
                try {
                    JSONObject recipient = contactsArray.getJSONObject(i);
                    String firstName = recipient.getString("first_name");
                    String lastName = recipient.getString("last_name");
                    String recipientId = recipient.getString("phonehash");
                    int recipientStatus = 0;
                    int recipientSource = USER_SOURCE.SourceViaContact.getValue();
                    // Names come directly from the contact JSON, so contacts skip usersMap and the
                    // profile fetch.
                    User user = new User(recipientId, firstName, lastName, 0);
                    StatusBroadcastRecipient statusBroadcastRecipient = new StatusBroadcastRecipient(statusId, recipientStatus, user, 1);
                    statusBroadcastRecipient.setUserSource(recipientSource);
                    statusInviteResponses.add(statusBroadcastRecipient);
                } catch (JSONException ignored) {

                }
            }
        }

        try {
            // The muted boolean is stored as 1 or 0, and stays 0 when absent.
            muted = status.getBoolean("muted") ? 1 : 0;
        } catch (JSONException ignored) {

        }
        // Every sender is queued for the profile fetch, even when it is cached. The put replaces
        // any User already stored for this id, including one queued earlier as a recipient.
        User user = new User(statusSender);
        usersMap.put(statusSender, user);
        Status statusModel = new Status(statusId, message, user,
                timeCreated, timeUpdated, broadcastStatus, statusLat, statusLong,
                placeLat, placeLong, placeName, placeAddress, placePhotoRefId,
                coverImageId, imageUrl, start, end, shortUrl, savePhotos,
                pushNotifications, distance, broadcastSource, muted, broadcastHeartValue, mediaUrls.toString(), true);
        return statusModel;
    }
}
