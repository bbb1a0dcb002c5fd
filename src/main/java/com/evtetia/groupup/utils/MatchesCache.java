/*
 * Builds and holds the lists of people the app can offer: local phone contacts, Facebook friends
 * who have accounts on the server, people the user notified recently, and the set of user ids the
 * server reports as not nearby. Each load runs on an RxJava io thread. It fills a fresh local list
 * or map and then assigns it to the field in one step, so a reader sees either the old collection
 * or the new one. The loaders share one status field, which blocks overlapping runs and is cleared
 * on success or error. Finished runs post a ContactsLoadedEvent on the main thread, where
 * listeners can read the getters. The profile parsers use a streaming JsonReader and blocking
 * network calls, so they must run off the main thread.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.util.JsonReader;
import android.widget.Toast;

import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.db.contracts.NotifeeContract;
import com.evtetia.groupup.events.ContactsLoadedEvent;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.models.Notifee;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MatchesCache {
    /**
     * Status values kept in the status field. loadContacts and loadNotified compare against
     * STATUS_RUNNING to refuse a second start, and isLoaded compares against STATUS_FINISHED.
     */
    private static int STATUS_NOT_RUNNING = 0;
    private static int STATUS_RUNNING = 1;
    private static int STATUS_FINISHED = 0;

    /**
     * Shared instance returned by getInstance. The constructor is public, so other instances can
     * also exist, each with its own copy of the non-static fields.
     */
    private static MatchesCache matchesCache;
    /**
     * Static, so every instance reads and replaces the same list. loadPreviouslyNotifiedCache
     * assigns a new list here, and loadNotNearby reads it to build its id list.
     */
    private static ArrayList<Item> previouslyNotifiedArray = new ArrayList<>();
    /**
     * Replaced as a whole by loadFacebookCache, which stores a new list rather than changing this
     * one in place.
     */
    private ArrayList<UserItem> fbMatches = new ArrayList<>();
    /**
     * Holds UserItem objects typed as Item. It is rebuilt only by loadContactsCache, which assigns
     * a new list at the end.
     */
    private ArrayList<Item> contactsArray = new ArrayList<>();
    /**
     * Maps a user id to true for each id the server reported as not nearby. An id that is absent
     * is treated as not marked; no entry ever holds false.
     */
    private HashMap<String, Boolean> notNearby = new HashMap<>();

    /**
     * Set to running before each background load and reset in both onNext and onError, so a failed
     * load does not block later loads.
     */
    private int status = STATUS_NOT_RUNNING;

    public MatchesCache() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static MatchesCache getInstance() {
        if (matchesCache == null) matchesCache = new MatchesCache();
        return matchesCache;
    }

    /**
     * Needs both this cache's status and the contact import flag in ContactUtil, so it stays false
     * until contacts have been imported, whatever the state of this cache.
     */
    public boolean isLoaded() {
        return status == MatchesCache.STATUS_FINISHED && ContactUtil.getInstance().isContactsLoaded();
    }

    /**
     * Returns the field itself, not a copy. After a reload the field points to a new list, and a
     * list a caller got earlier still holds the old matches.
     */
    public ArrayList<UserItem> getMatches() {
        return fbMatches;
    }

    /**
     * Scans the Facebook matches in order and stops at the first item whose user id equals the
     * argument. It returns false for an empty list or for a load that has not finished.
     */
    public boolean isFBFriend(String userId) {
        boolean isFriend = false;
        int size = fbMatches.size();
        for (int i = 0; i < size; i++) {
            UserItem userItem = fbMatches.get(i);
            if (userItem.getUserId().equals(userId)) {
                isFriend = true;
                break;
            }
        }
        return isFriend;
    }

    /**
     * Starts the contacts, Facebook and previously notified loaders on the io scheduler, waits for
     * them through zip and then runs the not-nearby loader. The combined result is delivered on the
     * main thread, and only then is the event posted. It does
     * nothing while contacts are not yet loaded. Unlike the other loaders, it does not check
     * whether a run is already in progress.
     */
    public void init(final Context context) {
        // Without imported contacts nothing is started, the status stays as it is and no event is
        // posted.
        if (ContactUtil.getInstance().isContactsLoaded()) {
            // Marks the run so that loadContacts or loadNotified calls made while it is active are
            // ignored.
            status = STATUS_RUNNING;
            Observable<Void> contacts = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    subscriber.onNext(loadContactsCache());
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io());

            // This local observable hides the fbMatches field inside the method, but
            // loadFacebookCache still writes to the field.
            Observable<Void> fbMatches = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    subscriber.onNext(loadFacebookCache(context));
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io());

            Observable<Void> previouslyNotified = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    subscriber.onNext(loadPreviouslyNotifiedCache(context));
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io());

            // Declared final so the anonymous Func1 below can return it. Being cold, it starts the
            // not-nearby request only when flatMap subscribes to it.
            final Observable<Void> notNearby = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    subscriber.onNext(loadNotNearby(context));
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io());

            // zip emits once, after each of the three sources has emitted. Each source emits a
            // single null, so the not-nearby loader runs only when all three are done, and exactly
            // one onNext follows it. If any source throws, onError fires instead and no event is
            // posted.
            Observable.zip(contacts, fbMatches, previouslyNotified, new Func3<Void, Void, Void, Void>() {
                @Override
                public Void call(Void aVoid, Void aVoid2, Void aVoid3) {
                    return null;
                }
            }).flatMap(new Func1<Void, Observable<Void>>() {
                @Override
                public Observable<Void> call(Void aVoid) {
                    return notNearby;
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // On error the status is reset and a toast is shown, but no
                    // ContactsLoadedEvent is posted, so listeners keep the data they had.
                    MatchesCache.this.status = STATUS_FINISHED;
                    Toast.makeText(
                            context,
                            "Your request couldn't be processed. Please try again",
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNext(Void aVoid) {
                    // Runs on the main thread after the not-nearby load, so listeners that react
                    // to the event see all four collections already replaced.
                    MatchesCache.this.status = STATUS_FINISHED;
                    EventBus.getDefault().post(new ContactsLoadedEvent(true));
                }
            });
        }
    }

    /**
     * Reloads only the local contacts list, on an io thread, and posts ContactsLoadedEvent(true)
     * on the main thread when it is done.
     */
    public void loadContacts(final Context context) {
        // A call made while any load is running, including init, does nothing and posts no event.
        if (this.status != STATUS_RUNNING) {
            this.status = STATUS_RUNNING;
            Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    subscriber.onNext(loadContactsCache());
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // Failures are only logged. The status is reset so later loads can start, and
                    // no event is posted.
                    MatchesCache.this.status = STATUS_FINISHED;
                    Timber.e(e, e.getMessage());
                }

                @Override
                public void onNext(Void aVoid) {
                    MatchesCache.this.status = STATUS_FINISHED;
                    EventBus.getDefault().post(new ContactsLoadedEvent(true));
                }
            });
        }
    }

    /**
     * Only triggers the request for previously notified users. loadPreviouslyNotifiedCache waits
     * until its response is parsed, so the ContactsLoadedEvent posted here follows the replacement
     * of previouslyNotifiedArray.
     */
    public void loadNotified(final Context context) {
        // Shares the status guard with loadContacts, so only one of the two can run at a time.
        if (this.status != STATUS_RUNNING) {
            this.status = STATUS_RUNNING;
            Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    subscriber.onNext(loadPreviouslyNotifiedCache(context));
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, e.getMessage());
                    MatchesCache.this.status = STATUS_FINISHED;
                }

                @Override
                public void onNext(Void aVoid) {
                    MatchesCache.this.status = STATUS_FINISHED;
                    EventBus.getDefault().post(new ContactsLoadedEvent(true));
                }
            });
        }
    }

    /**
     * Sends the user's Facebook friend ids to the server, which maps each one to a server user id.
     * The ids that have an account are then fetched as full profiles, so the result holds UserItem
     * objects and not raw ids.
     */
    private ArrayList<UserItem> getFacebookSuggestedMatches(final Context context, ArrayList<String> fbIds) {
        UserUtil userUtil = UserUtil.getInstance();
        JSONObject request = new JSONObject();
        JSONArray ids = new JSONArray();

        try {
            request.put("id", userUtil.mId);
            request.put("username", userUtil.mUsername);
            // The device id is the prefix "and|" followed by the Android secure ANDROID_ID of this
            // device.
            String deviceId = "and|" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            request.put("deviceid", deviceId);

            for (String id : fbIds) {
                ids.put(id);
            }
            request.put("fb_ids", ids);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        // The request is sent even if building it threw part way through; it then carries only the
        // fields set before the exception.
        Api api = ApiUtil.getApi(context);
        TypedJsonString typedRequest = new TypedJsonString(request.toString());

        JSONObject response = null;
        LinkedHashMap<String, String> matches = new LinkedHashMap<>();

        try {
            // Blocks on the getFBMatches call and parses the whole body as a JSONObject whose
            // "facebook_users" object maps each Facebook id to a server id.
            response = new JSONObject(ApiUtil.toString(api.getFBMatches(typedRequest, userUtil.mToken)));
            JSONObject matchesJson = response.getJSONObject("facebook_users");

            // Walks the ids in the order they were sent. getString throws if an id is missing from
            // the response, which ends the loop; ids mapped before that point are kept.
            for (int i = 0; i <= ids.length() - 1; i++) {
                String id = ids.getString(i);
                String guId = matchesJson.getString(id);
                // An entry of "-1" is skipped. For example, fb_ids ["a","b"] with facebook_users
                // {"a":"17","b":"-1"} leaves matches holding only "17".
                if (!guId.equals("-1")) {
                    matches.put(guId, guId);
                }
            }
        } catch (JSONException ignored) {
        }

        // With no matches no profile request is made. Otherwise the profiles come back in a
        // HashMap, so the list order does not follow the order of the sent ids.
        return matches.size() != 0 ? new ArrayList<>(getProfiles(context, new ArrayList<>(matches.values())).values()) : new ArrayList<UserItem>();
    }

    /**
     * Fetches the profiles of the given server user ids in one bulk request and parses the
     * response as a stream. Profiles are keyed by id, so a repeated id in the response keeps only
     * the last profile.
     */
    private HashMap<String, UserItem> getProfiles(Context context, ArrayList<String> fbMatches) {
        // Fetch profiles details here
        HashMap<String, UserItem> results = new HashMap<>();

        //region Building Profile Ids
        JSONArray profileIds = new JSONArray();

        // The server expects numeric ids; an id that does not parse as an integer is logged and
        // left out of the request.
        for (String match : fbMatches) {
            try {
                profileIds.put(Integer.valueOf(match));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        //endregion

        JSONObject request = new JSONObject();

        InputStream profileStream;
        JsonReader jsonReader;

        try {
            //region Building Profiles Bulk Request
            UserUtil userUtil = UserUtil.getInstance();
            request.put("id", userUtil.mId);
            request.put("username", UserUtil.getInstance().mUsername);

            String deviceId = "and|" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            request.put("deviceid", deviceId);

            // Birthday and distance are asked to be left out, as the parser below does not keep
            // them.
            request.put("exclude_birthday", true);
            request.put("exclude_distance", true);
            request.put("ids", profileIds);

            Timber.d("Profiles Bulk Request %s", request);
            //endregion

            //region Requesting Profiles
            Api api = ApiUtil.getApi(context);
            TypedJsonString typedRequest = new TypedJsonString(request.toString());
            Response response = null;
            try {
                // Waits for the first emission of the bulk request on the calling thread. A
                // network error is logged and leaves response null.
                response = api.getProfileBulk(typedRequest, userUtil.mToken).toBlocking().first();
            } catch (Exception e) {
                Timber.e(e, e.getMessage());
            }

            // A null response, a null body stream or a JSON error while building the request all
            // end with the results gathered so far, which can be empty.
            if (response != null) {
                try {
                    profileStream = response.getBody().in();
                    // The reader is created only when there is a body stream; without one the
                    // method returns right away.
                    if (profileStream != null) {
                        jsonReader = new JsonReader(new InputStreamReader(profileStream, "UTF-8"));
                    } else return results;

                    //region Processing Response
                    try {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String key = jsonReader.nextName();
                            // Only the "profiles" array is read. Every other top-level key is
                            // skipped whole, so new fields from the server do not break parsing.
                            if (key.equals("profiles")) {
                                jsonReader.beginArray();
                                int i = 0;

                                while (jsonReader.hasNext()) {
                                    jsonReader.beginObject();
                                    // Fields missing from a profile keep these defaults, such as
                                    // an empty id or a joined stamp of 0.
                                    String id = "", firstName = "", lastName = "";
                                    long joinedStamp = 0;
                                    int profileTs = 0;
                                    while (jsonReader.hasNext()) {
                                        String tempKey = jsonReader.nextName();
                                        switch (tempKey) {
                                            case "id":
                                                id = jsonReader.nextString();
                                                break;
                                            case "first_name":
                                                firstName = jsonReader.nextString();
                                                break;
                                            case "last_name":
                                                lastName = jsonReader.nextString();
                                                break;
                                            case "joined":
                                                joinedStamp = jsonReader.nextLong();
                                                break;
                                            // The distance value is read and thrown away so the
                                            // reader moves past it.
                                            case "distance":
                                                jsonReader.nextDouble();
                                                break;
                                            // Only the user image timestamp is kept from the
                                            // nested image_info object; it goes into the UserItem
                                            // as the profile timestamp.
                                            case "image_info":
                                                jsonReader.beginObject();
                                                while (jsonReader.hasNext()) {
                                                    String imageKey = jsonReader.nextName();
                                                    switch (imageKey) {
                                                        case "user_image_ts":
                                                            profileTs = jsonReader.nextInt();
                                                            break;
                                                        case "cover_image_ts":
                                                            jsonReader.nextInt();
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

                                    // The current user's own profile is never added, even if the
                                    // server returns it.
                                    if (!id.equals(userUtil.mId)) {
                                        UserItem userItem = new UserItem(id, firstName, lastName, "", "", "user", 0, true, "", 0, profileTs);
                                        // Marks the item as a Facebook match, and stores the
                                        // server joined stamp for it.
                                        userItem.setUserSource(USER_SOURCE.SourceViaFacebook.getValue());
                                        userItem.setJoinedStamp(joinedStamp);
                                        results.put(id, userItem);
                                    }
                                    i++;
                                }
                                jsonReader.endArray();
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                    } finally {
                        // Closing in finally also closes the response stream when parsing throws
                        // part way through.
                        jsonReader.close();
                    }
                    //endregion
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //endregion
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Reads the friend ids from FBUtil, resolves them to server profiles and replaces fbMatches
     * with a new list. This blocks on the network, so it is run only on io threads.
     */
    private Void loadFacebookCache(Context mContext) {
        ArrayList<String> fbIds = FBUtil.getFBFriends(mContext);
        fbMatches = new ArrayList<>(getFacebookSuggestedMatches(mContext, fbIds));
        return null;
    }

    /**
     * Rebuilds contactsArray from the local contacts table. Only rows with status 0 are kept, and
     * the current user is skipped. The result is built in a local list and then published by a
     * single assignment, so readers never see a partly filled list.
     */
    public Void loadContactsCache() {
        ArrayList<Item> contactsArrayMain = new ArrayList<>();
        // An empty cursor makes isAfterLast true at once, so the loop is skipped and contactsArray
        // becomes an empty list.
        Cursor contactCursor = ContactsContract.getContacts();

        try {
            contactCursor.moveToFirst();
            while (!contactCursor.isAfterLast()) {
                // Only rows with status 0 become items. The same status value is stored in the
                // UserItem.
                int status = contactCursor.getInt(contactCursor.getColumnIndex("status"));
                if (status == 0) {
                    String guId = String.valueOf(contactCursor.getInt(contactCursor.getColumnIndex("user_id")));
                    if (!guId.equals(UserUtil.getInstance().mId)) {
                        int abRecord = contactCursor.getInt(contactCursor.getColumnIndex("ab_record"));
                        String name = contactCursor.getString(contactCursor.getColumnIndex("name"));
                        String last = contactCursor.getString(contactCursor.getColumnIndex("last_name"));
                        // The value taken from the "email" column goes into the item's phone
                        // field.
                        String uPhone = contactCursor.getString(contactCursor.getColumnIndex("email"));
                        String label = contactCursor.getString(contactCursor.getColumnIndex("label"));
                        // The type column is read but its value is not used.
                        contactCursor.getString(contactCursor.getColumnIndex("type"));
                        String image_String = contactCursor.getString(contactCursor.getColumnIndex("image"));

                        // Contacts without a label are shown with the label "Mobile".
                        if (label == null) {
                            label = "Mobile";
                        }

                        // Contact items use the "phone" type, are not marked as users, and carry
                        // -1 as their profile timestamp.
                        UserItem userItem = new UserItem(guId, name, last, uPhone, label, "phone", abRecord, false, image_String, status, -1L);
                        userItem.setSelected(false);
                        userItem.setUserSource(USER_SOURCE.SourceViaContact.getValue());
                        contactsArrayMain.add(userItem);
                    }
                }
                contactCursor.moveToNext();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            contactCursor.close();
        }
        // An IllegalStateException stops the loop, but the rows read before it are still
        // published, so the list can be partly filled.
        contactsArray = contactsArrayMain;
        return null;
    }

    /**
     * Sends the known user ids, together with the current location, to the server. Every id the
     * server returns is marked as not nearby. The ids come from local contacts, fbMatches and
     * previouslyNotifiedArray, as they are at the moment this runs. init runs it only after the
     * loaders that fill the last two have finished.
     */
    public Void loadNotNearby(Context mContext) {
        try {
            JSONObject rootObject = new JSONObject();
            JSONArray ids = new JSONArray();

            // Ids of contacts that have a server account, read from the local database and sent as
            // strings.
            Cursor userCursor = ContactsContract.getGUContactIds();
            userCursor.moveToFirst();
            while (!userCursor.isAfterLast()) {
                String id = userCursor.getString(userCursor.getColumnIndex("user_id"));
                ids.put(id);
                userCursor.moveToNext();
            }
            userCursor.close();

            // Ids are added without removing duplicates, so a person who is both a contact and a
            // Facebook match is sent twice.
            for (int i = 0; i < fbMatches.size(); i++) {
                UserItem userItem = fbMatches.get(i);
                ids.put(userItem.getUserId());
            }

            for (int i = 0; i < previouslyNotifiedArray.size(); i++) {
                UserItem userItem = (UserItem) previouslyNotifiedArray.get(i);
                ids.put(userItem.getUserId());
            }

            UserUtil userUtil = UserUtil.getInstance();
            rootObject.put("username", userUtil.mUsername);
            rootObject.put("id", userUtil.mId);
            rootObject.put("deviceid", "and|" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            // The last known coordinates from UserUtil go with the ids, and the server judges
            // nearness from them.
            rootObject.put("latitude", userUtil.lat);
            rootObject.put("longitude", userUtil.lng);
            rootObject.put("ids", ids);

            Api api = ApiUtil.getApi(mContext);
            TypedJsonString typedRequest = new TypedJsonString(rootObject.toString());
            // Blocks on the request and parses the whole body as one JSON object.
            JSONObject response = new JSONObject(ApiUtil.toString(api.notNearbyUsers(typedRequest, UserUtil.getInstance().mToken)));
            Timber.d("Not Nearby response: %s", response.toString());

            // The map is replaced by the ids of this response, so ids no longer returned are
            // no longer marked.
            if (response.getString("result").equals("ok")) {
                // A result other than "ok", or a JSON error, leaves the previous notNearby map in
                // place.
                JSONArray jsonArray = response.getJSONArray("ids");
                HashMap<String, Boolean> notNearbyMain = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String id = jsonArray.getString(i);
                    notNearbyMain.put(id, true);
                }
                notNearby = notNearbyMain;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Subscribes to the request and waits until it completes or fails, so parsing is done before
     * this returns. It must not be called on the thread that delivers the response. Errors are
     * swallowed and leave the old list in place.
     */
    public Void loadPreviouslyNotifiedCache(Context context) {
        // Uses the request's own subscription; the latch below turns it into a blocking call.
        Api api = ApiUtil.getApi(context);

        // Counted down on both completion and error, so await returns in every outcome the request
        // can end with.
        final CountDownLatch done = new CountDownLatch(1);
        api.getPreviouslyNotified(UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken).subscribe(new Subscriber<Response>() {
            @Override
            public void onCompleted() {
                done.countDown();
            }

            @Override
            public void onError(Throwable e) {
                done.countDown();
            }

            @Override
            public void onNext(Response responseNotified) {
                // A null response changes nothing, so the old list is kept.
                if (responseNotified != null) {
                    try {
                        InputStream notifiedStream = responseNotified.getBody().in();
                        JsonReader reader;
                        ArrayList<Item> previouslyNotifiedArrayMain = new ArrayList<>();

                        // When the body has no stream the list is still replaced, by an empty one.
                        if (notifiedStream != null) {
                            reader = new JsonReader(new InputStreamReader(notifiedStream, "UTF-8"));
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String key = reader.nextName();
                                switch (key) {
                                    case "recently_notified":
                                        // Only the "recently_notified" object is read; its
                                        // contacts and users are merged in readRecentlyNotified.
                                        previouslyNotifiedArrayMain.addAll(readRecentlyNotified(context, reader));
                                        break;
                                    default:
                                        reader.skipValue();
                                        break;
                                }
                            }
                            reader.endObject();
                        }
                        // Assigns the static field, so every instance of this class sees the new
                        // list.
                        previouslyNotifiedArray = previouslyNotifiedArrayMain;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        try {
            // Blocks the calling io thread until the request finishes; init depends on this to
            // finish the list before the not-nearby step runs.
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns at once, and the response
            // may still be parsed after it returns.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * Reads one object holding a "contacts" array of strings and a "users" array of user objects.
     * The users are turned into server profiles, and the strings into matching local contacts.
     */
    public ArrayList<UserItem> readRecentlyNotified(Context mContext, JsonReader reader) throws IOException {
        ArrayList<UserItem> results = new ArrayList<>();
        ArrayList<String> phoneContacts = new ArrayList<>();
        HashMap<String, Notifee> notifees = new HashMap<>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "contacts":
                    // A key that appears twice replaces the earlier value; a key that never
                    // appears leaves an empty list or map.
                    phoneContacts = readContactsArray(reader);
                    break;
                case "users":
                    notifees = readUsersArray(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Server profiles come first in the result, then the local contacts that getGUContacts
        // returns.
        results.addAll(getProfiles(mContext, notifees));
        results.addAll(ContactsContract.getGUContacts(phoneContacts));

        return results;
    }

    /**
     * Reads a JSON array of strings, keeping order and duplicates.
     */
    public ArrayList<String> readContactsArray(JsonReader reader) throws IOException {
        ArrayList<String> phoneNumbers = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            phoneNumbers.add(reader.nextString());
        }
        reader.endArray();
        return phoneNumbers;
    }

    /**
     * Reads the users array into a map keyed by user id.
     */
    public HashMap<String, Notifee> readUsersArray(JsonReader reader) throws IOException {
        HashMap<String, Notifee> notifees = new HashMap<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Notifee notifee = readUser(reader);
            // A repeated id keeps the last notifee read. A user with no id is stored under a null
            // key, which HashMap allows.
            notifees.put(notifee.getUserId(), notifee);
        }
        reader.endArray();
        return notifees;
    }

    /**
     * Reads a single user object. Only id and distance are kept; a missing id gives null and a
     * missing distance gives 0.
     */
    public Notifee readUser(JsonReader reader) throws IOException {
        String used_id = null;
        double distance = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    used_id = reader.nextString();
                    break;
                case "distance":
                    distance = reader.nextDouble();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return new Notifee(used_id, distance);
    }

    /**
     * Same bulk profile request as the other getProfiles, but for previously notified users. The
     * source and joined stamp come from the local notifee record where one is set, and the items
     * are returned as a list in response order.
     */
    private ArrayList<UserItem> getProfiles(Context context, HashMap<String, Notifee> matches) {
        // Fetch profiles details here
        ArrayList<UserItem> results = new ArrayList<>();

        //region Building Profile Ids
        JSONArray profileIds = new JSONArray();

        // Only the map values are used, so ids are taken from the notifee objects, not from the
        // keys.
        for (Notifee match : matches.values()) {
            try {
                profileIds.put(Integer.valueOf(match.getUserId()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        //endregion

        JSONObject request = new JSONObject();

        InputStream profileStream;
        JsonReader jsonReader;

        try {
            //region Building Profiles Bulk Request
            request.put("id", UserUtil.getInstance().mId);
            request.put("username", UserUtil.getInstance().mUsername);
            // Uses the device id stored in UserUtil, not one built from ANDROID_ID as the other
            // getProfiles does.
            request.put("deviceid", UserUtil.getInstance().deviceId);

            request.put("exclude_birthday", true);
            request.put("exclude_distance", true);
            request.put("ids", profileIds);

            Timber.d("Profiles Notify Bulk Request %s", request);
            //endregion

            //region Requesting Profiles
            Api api = ApiUtil.getApi(context);
            TypedJsonString typedRequest = new TypedJsonString(request.toString());
            Response response = null;
            try {
                // Blocks the calling thread for the first emission; errors are logged and leave
                // response null.
                response = api.getProfileBulk(typedRequest, UserUtil.getInstance().mToken).toBlocking().first();
            } catch (Exception e) {
                Timber.e(e, e.getMessage());
            }

            if (response != null) {
                try {
                    profileStream = response.getBody().in();
                    if (profileStream != null) {
                        jsonReader = new JsonReader(new InputStreamReader(profileStream, "UTF-8"));
                    } else return results;

                    //region Processing Response
                    try {
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String key = jsonReader.nextName();
                            if (key.equals("profiles")) {
                                jsonReader.beginArray();

                                int i = 0;
                                while (jsonReader.hasNext()) {
                                    jsonReader.beginObject();
                                    // id starts as null here, so a profile without an id is
                                    // dropped by the check below.
                                    String id = null, firstName = "", lastName = "";
                                    long joinedStamp = 0;
                                    int profileTs = 0;
                                    while (jsonReader.hasNext()) {
                                        String tempKey = jsonReader.nextName();
                                        switch (tempKey) {
                                            case "id":
                                                id = jsonReader.nextString();
                                                break;
                                            case "first_name":
                                                firstName = jsonReader.nextString();
                                                break;
                                            case "last_name":
                                                lastName = jsonReader.nextString();
                                                break;
                                            case "joined":
                                                joinedStamp = jsonReader.nextLong();
                                                break;
                                            case "image_info":
                                                jsonReader.beginObject();
                                                while (jsonReader.hasNext()) {
                                                    String imageKey = jsonReader.nextName();
                                                    switch (imageKey) {
                                                        case "user_image_ts":
                                                            profileTs = jsonReader.nextInt();
                                                            break;
                                                        case "cover_image_ts":
                                                            jsonReader.nextInt();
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

                                    // Profiles without an id, and the current user's own profile,
                                    // are left out.
                                    if (id != null && !id.equals(UserUtil.getInstance().mId)) {
                                        Notifee notifee = matches.get(id);
                                        // The notifee record for this id is passed to
                                        // NotifeeContract; the source and created stamp read below
                                        // come from that notifee.
                                        NotifeeContract.getNotifySource(notifee);
                                        // Notified users get status 1 and are marked selected,
                                        // unlike Facebook matches, which get status 0.
                                        UserItem userItem = new UserItem(id, firstName, lastName, "", "", "user", 0, true, "", 1, profileTs);
                                        userItem.setSelected(true);

                                        // A nonzero source keeps the locally stored source and
                                        // created stamp. A source of 0 uses source 0 and the
                                        // server joined stamp.
                                        if (notifee.getSource() != 0) {
                                            userItem.setUserSource(notifee.getSource());
                                            userItem.setJoinedStamp(notifee.getCreatedStamp());
                                        } else {
                                            userItem.setUserSource(0);
                                            userItem.setJoinedStamp(joinedStamp);
                                        }

                                        results.add(userItem);
                                    }
                                    i++;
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
                    //endregion
                } catch (IOException ignored) {
                }
            }
            //endregion
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        // IO errors while reading are ignored, so profiles parsed before the error are still
        // returned.
        return results;
    }

    /**
     * Returns the current list, not a copy; it is replaced, not changed in place, when contacts
     * reload.
     */
    public ArrayList<Item> getContactsArray() {
        return contactsArray;
    }

    /**
     * Returns the list shared by all instances, as last set by loadPreviouslyNotifiedCache.
     */
    public ArrayList<Item> getPreviouslyNotifiedArray() {
        return previouslyNotifiedArray;
    }

    /**
     * Returns the current map; check for a user with containsKey or a non-null get.
     */
    public HashMap<String, Boolean> getNotNearby() {
        return notNearby;
    }
}
