/*
 * Builds suggestion lists for chat commands: places found through a text-search HTTP request, and
 * users to mention, gathered from the profile cache and local database tables for one broadcast.
 * Each execute method wraps its work in an Observable that runs on the io scheduler and delivers
 * results on the main thread to a SuggestionListener. The Subscription is handed to the host
 * RxActivity. Work is only subscribed when the weak reference still holds an RxActivity, so a
 * cleared or other activity means no callback at all. Failures are logged and forwarded to the
 * listener's onError. A null result list never reaches onSuggestionCallback.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;

import com.evtetia.groupup.beans.EveryoneSuggestionItem;
import com.evtetia.groupup.beans.PlaceAutoComplete;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.db.contracts.PollRecipientsContract;
import com.evtetia.groupup.interfaces.SuggestionItem;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ChatCommandsTasks {

    /**
     * Together these three segments form the path "/places/textsearch/json", which is appended to
     * the endpoint from ApiUtil.
     */
    private static final String PLACES_API_BASE = "/places";
    private static final String TYPE_AUTOCOMPLETE = "/textsearch";
    private static final String OUT_JSON = "/json";
    /**
     * Sent as the "key" query parameter on both the search URL and every photo URL.
     */
    private static final String PLACES_API_KEY = "YOUR_PLACES_API_KEY";

    /**
     * Searches places matching the input near the user's stored location and hands the result list
     * to the callback on the main thread.
     */
    public static void executePlace(WeakReference<FragmentActivity> weakActivity, final String input, final SuggestionListener suggestionCallback) {

        Observable<ArrayList<SuggestionItem>> suggestionItemObservable = Observable.create(
                new Observable.OnSubscribe<ArrayList<SuggestionItem>>() {
                    @Override
                    public void call(rx.Subscriber<? super ArrayList<SuggestionItem>> subscriber) {
                        // The activity is looked up again here, on the io thread, when the search
                        // actually runs, not when the Observable is built.
                        subscriber.onNext(autocompletePlace(weakActivity.get(), input));
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io());

        Context context = weakActivity.get();
        // The Observable above is created either way, but it only runs if this check passes and it
        // is subscribed.
        if (context != null && context instanceof RxActivity) {
            Subscription subscription = suggestionItemObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ArrayList<SuggestionItem>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, e.getMessage());
                            if (suggestionCallback != null) {
                                suggestionCallback.onError(e);
                            }
                        }

                        @Override
                        public void onNext(ArrayList<SuggestionItem> suggestionItems) {
                            // autocompletePlace returns null when the URL is malformed or the
                            // connection fails, so in those cases the callback receives neither
                            // suggestions nor an error.
                            if (suggestionItems != null && suggestionCallback != null) {
                                suggestionCallback.onSuggestionCallback(suggestionItems);
                            }
                        }
                    });
            ((RxActivity) context).addSubscription(subscription);
        }
    }

    /**
     * Performs the blocking HTTP text search, reads the whole response into memory, then turns
     * each entry in "results" into a PlaceAutoComplete.
     */
    private static ArrayList<SuggestionItem> autocompletePlace(Context context, String input) {
        ArrayList<SuggestionItem> places = null;
        // The query is lowercased before URL encoding, so "Pizza" and "pizza" send the same
        // request.
        input = input.toLowerCase();

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // Example result: endpoint +
            // "/places/textsearch/json?sensor=false&key=…&location=<lat>,<lng>&radius=15000&query=pizza+place".
            StringBuilder sb = new StringBuilder(ApiUtil.getEndpoint(context) + PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON); //Building URL
            sb.append("?sensor=" + false + "&key=" + PLACES_API_KEY);
            sb.append("&location=" + UserUtil.getInstance().lat + "," + UserUtil.getInstance().lng + "");
            sb.append("&radius=" + 15000); //15 km around the user
            // URLEncoder turns spaces into '+', so "pizza place" becomes "pizza+place".
            sb.append("&query=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            // Reads in 1024-char chunks and appends only the `read` chars actually filled, so a
            // 1500-char body is copied as 1024 + 476.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Timber.e("Error processing Places API URL", e);
            // places is still null here, so both failure paths return null rather than an empty
            // list.
            return places;
        } catch (IOException e) {
            Timber.e("Error connecting to Places API", e);
            return places;
        } finally {
            // The finally block runs even on the early returns, so the connection is released on
            // every path.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            Timber.d("Query Result: %s", jsonResults.toString());
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // If "results" is missing the exception is caught below before the list is created,
            // and null is returned.
            JSONArray predsJsonArray = jsonObj.getJSONArray("results");

            // Extract the Place descriptions from the results
            places = new ArrayList<>();
            // A JSONException in any entry (for example a missing "name") ends the loop. The
            // entries parsed before it are still returned.
            for (int i = 0; i < predsJsonArray.length(); i++) {
                JSONObject placeJson = predsJsonArray.getJSONObject(i);

                String address = placeJson.getString("formatted_address");
                String name = placeJson.getString("name");
                JSONObject loc = placeJson.getJSONObject("geometry").getJSONObject("location");
                String lat = String.valueOf(loc.getDouble("lat"));
                String lng = String.valueOf(loc.getDouble("lng"));

                // Without photos the place keeps an empty photo reference and a null photo URL.
                String photoReference = "";
                String photoUrl = null;
                // The %s placeholder is later filled with the photo reference by String.format.
                String photoString = ApiUtil.getEndpoint(context) + PLACES_API_BASE + "/photo?maxwidth=1600&photoreference=%s&sensor=false&key=" + PLACES_API_KEY;
                try {
                    // getJSONArray throws when "photos" is absent; catching it here keeps the
                    // place in the list without a photo.
                    JSONArray photosArray = placeJson.getJSONArray("photos");
                    if (photosArray.length() != 0) {
                        // Only the first photo of each place is used.
                        photoReference = photosArray.getJSONObject(0).getString("photo_reference");
                        photoUrl = String.format(photoString, photoReference);
                    }
                } catch (JSONException ignored) {
                }

                //Create PlaceObject
                PlaceAutoComplete placeObject = new PlaceAutoComplete(name, address, lat, lng, photoReference, photoUrl);
                // The full raw JSON of the place is kept on the item alongside the extracted
                // fields.
                placeObject.setCommentJson(placeJson.toString());
                places.add(placeObject);
            }
        } catch (JSONException e) {
            Timber.e("Cannot process JSON results", e);
        }
        return places;
    }

    /**
     * Collects users whose first or last name contains the typed text, from several sources tied
     * to the broadcast statusId, and delivers them sorted by name.
     */
    public static void executeMentions(boolean isPublic, WeakReference<FragmentActivity> weakReference, final String caseInput, final long statusId, final SuggestionListener suggestionListener) {
        // Lowercased once so every match below is a case-insensitive substring test; "Jo" becomes
        // "jo" and matches both "John" and "Majors".
        final String input = caseInput.toLowerCase();
        Context context = weakReference.get();
        if (context != null && context instanceof RxActivity) {

            Observable<ArrayList<SuggestionItem>> suggestionItemObservable = Observable.create(
                    new Observable.OnSubscribe<ArrayList<SuggestionItem>>() {
                        @Override
                        public void call(rx.Subscriber<? super ArrayList<SuggestionItem>> subscriber) {

                            // Keyed by user id, so a user found in several sources appears once. A
                            // later source overwrites an earlier one, in this order: profile
                            // cache, poll recipients, broadcast sender, invite recipients.
                            HashMap<String, SuggestionItem> dataMap = new HashMap<>();
                            // The profile cache and poll recipients are searched only for public
                            // broadcasts; the sender and invite recipients are searched in every
                            // case.
                            if (isPublic) {
                                ArrayMap<String, RefreshUsersTask.UserProfile> profiles = ProfileCache.getInstance().getMap();
                                int size = profiles.size();
                                for (int i = 0; i < size; i++) {
                                    // Walks the ArrayMap by index so no iterator object is
                                    // created.
                                    RefreshUsersTask.UserProfile profile = profiles.valueAt(i);
                                    String userId = profile.getUserId();
                                    String firstNAme = profile.getFirstName();
                                    String lastName = profile.getLastName();
                                    if (firstNAme.toLowerCase().contains(input) ||
                                            lastName.toLowerCase().contains(input)) {
                                        // Cache matches get no user source; a later overwrite from
                                        // the database sources replaces them with
                                        // SourceAddedMutually entries.
                                        UserItem userItem = new UserItem(userId, firstNAme, lastName, "user");
                                        dataMap.put(userId, userItem);
                                    }
                                }

                                Cursor c = PollRecipientsContract.getPollersByStatus(statusId);
                                // On an empty cursor moveToFirst leaves it after the last row, so
                                // the while loop body never runs.
                                c.moveToFirst();
                                while (!c.isAfterLast()) {
                                    String id = c.getString(c.getColumnIndex("user_id"));
                                    String firstName = c.getString(c.getColumnIndex("name"));
                                    String lastName = c.getString(c.getColumnIndex("last_name"));
                                    if (firstName.toLowerCase().contains(input) ||
                                            lastName.toLowerCase().contains(input)) {
                                        UserItem userItem = new UserItem(id, firstName, lastName, "user");
                                        userItem.setUserSource(USER_SOURCE.SourceAddedMutually.getValue());
                                        dataMap.put(id, userItem);
                                    }
                                    c.moveToNext();
                                }
                                c.close();
                            }

                            Cursor cursor = BroadcastContract.getBroadcastById(statusId);
                            // The broadcast row, if present, supplies the sender, who is added
                            // only when matching and not the current user.
                            if (cursor.moveToFirst()) {
                                String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
                                String actualFirstName = cursor.getString(cursor.getColumnIndex("name"));
                                String actualLastName = cursor.getString(cursor.getColumnIndex("last_name"));
                                if (actualFirstName.toLowerCase().contains(input.toLowerCase()) ||
                                        actualLastName.toLowerCase().contains(input.toLowerCase())) {
                                    if (!senderId.equals(UserUtil.getInstance().mId)) {
                                        UserItem newUser = new UserItem(senderId, actualFirstName, actualLastName, "user");
                                        newUser.setUserSource(USER_SOURCE.SourceAddedMutually.getValue());
                                        dataMap.put(senderId, newUser);
                                    }
                                }
                            }
                            cursor.close();

                            // Invite recipients are read with the same loop pattern as the poll
                            // recipients above.
                            Cursor c = InviteRecipientContract.getResponseByBroadcastId(statusId);
                            c.moveToFirst();
                            while (!c.isAfterLast()) {
                                String id = c.getString(c.getColumnIndex("user_id"));
                                String firstName = c.getString(c.getColumnIndex("name"));
                                String lastName = c.getString(c.getColumnIndex("last_name"));
                                if (firstName.toLowerCase().contains(input) ||
                                        lastName.toLowerCase().contains(input)) {
                                    UserItem userItem = new UserItem(id, firstName, lastName, "user");
                                    userItem.setUserSource(USER_SOURCE.SourceAddedMutually.getValue());
                                    dataMap.put(id, userItem);
                                }
                                c.moveToNext();
                            }
                            c.close();

                            // Removes the current user whichever source added them, so nobody is
                            // offered a mention of themselves.
                            dataMap.remove(UserUtil.getInstance().mId);
                            ArrayList<SuggestionItem> suggestions = new ArrayList<>(dataMap.values());
                            // Every entry here is a UserItem, so the casts hold. Sorting uses
                            // "first last" with String.compareTo, which is case-sensitive: "Zoe
                            // Ray" sorts before "anna Lee".
                            Collections.sort(suggestions, new Comparator<SuggestionItem>() {
                                @Override
                                public int compare(SuggestionItem lhs, SuggestionItem rhs) {
                                    UserItem friendLeft = (UserItem) lhs;
                                    UserItem friendRight = (UserItem) rhs;

                                    String firstNameLeft = friendLeft.getFirstName() + " " + friendLeft.getLastName();
                                    String firstNameRight = friendRight.getFirstName() + " " + friendRight.getLastName();

                                    return firstNameLeft.compareTo(firstNameRight);
                                }
                            });
                            // Offers the everyone item when the input is any substring of
                            // "everyone tagged": "", "every" and "tag" match, "xyz" does not. It
                            // is inserted at index 0 after sorting, so it stays first.
                            if ("everyone tagged".contains(input)) {
                                EveryoneSuggestionItem everyoneSuggestionItem = new EveryoneSuggestionItem();
                                suggestions.add(0, everyoneSuggestionItem);
                            }
                            subscriber.onNext(suggestions);
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(Schedulers.io());

            Subscription subscription = suggestionItemObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ArrayList<SuggestionItem>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, e.getMessage());
                            if (suggestionListener != null) {
                                suggestionListener.onError(e);
                            }
                        }

                        @Override
                        public void onNext(ArrayList<SuggestionItem> suggestionItems) {
                            if (suggestionItems != null && suggestionListener != null) {
                                suggestionListener.onSuggestionCallback(suggestionItems);
                            }
                        }
                    });
            ((RxActivity) context).addSubscription(subscription);
        }
    }

    /**
     * Lists the broadcast sender plus every invite recipient of statusId, with no text filter, for
     * mentioning everyone at once.
     */
    public static void executeEveryone(WeakReference<FragmentActivity> weakReference, final long statusId, final SuggestionListener suggestionListener) {
        Context context = weakReference.get();
        if (context != null && context instanceof RxActivity) {
            Observable<ArrayList<SuggestionItem>> suggestionItemObservable = Observable.create(
                    new Observable.OnSubscribe<ArrayList<SuggestionItem>>() {
                        @Override
                        public void call(rx.Subscriber<? super ArrayList<SuggestionItem>> subscriber) {

                            HashMap<String, SuggestionItem> dataMap = new HashMap<>();
                            Cursor cursor = BroadcastContract.getBroadcastById(statusId);
                            if (cursor.moveToFirst()) {
                                String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
                                String actualFirstName = cursor.getString(cursor.getColumnIndex("name"));
                                String actualLastName = cursor.getString(cursor.getColumnIndex("last_name"));
                                // Unlike in executeMentions, the sender is added whenever it is
                                // not the current user, with no name check.
                                if (!senderId.equals(UserUtil.getInstance().mId)) {
                                    UserItem newUser = new UserItem(senderId, actualFirstName, actualLastName, "user");
                                    newUser.setUserSource(USER_SOURCE.SourceAddedMutually.getValue());
                                    dataMap.put(senderId, newUser);
                                }
                            }
                            cursor.close();

                            Cursor c = InviteRecipientContract.getResponseByBroadcastId(statusId);
                            c.moveToFirst();
                            while (!c.isAfterLast()) {
                                String id = c.getString(c.getColumnIndex("user_id"));
                                String firstName = c.getString(c.getColumnIndex("name"));
                                String lastName = c.getString(c.getColumnIndex("last_name"));
                                // Every invite row is added; a duplicate id keeps only the last
                                // row read.
                                UserItem userItem = new UserItem(id, firstName, lastName, "user");
                                userItem.setUserSource(USER_SOURCE.SourceAddedMutually.getValue());
                                dataMap.put(id, userItem);
                                c.moveToNext();
                            }
                            c.close();

                            // Removes the current user in case they appear among the invite
                            // recipients.
                            dataMap.remove(UserUtil.getInstance().mId);
                            // The list is not sorted, so its order follows the HashMap's iteration
                            // order.
                            ArrayList<SuggestionItem> suggestions = new ArrayList<>(dataMap.values());
                            subscriber.onNext(suggestions);
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(Schedulers.io());

            Subscription subscription = suggestionItemObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ArrayList<SuggestionItem>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, e.getMessage());
                            if (suggestionListener != null) {
                                suggestionListener.onError(e);
                            }
                        }

                        @Override
                        public void onNext(ArrayList<SuggestionItem> suggestionItems) {
                            if (suggestionItems != null && suggestionListener != null) {
                                suggestionListener.onSuggestionCallback(suggestionItems);
                            }
                        }
                    });
            ((RxActivity) context).addSubscription(subscription);
        }
    }

    /**
     * Receives suggestion results or errors; both methods are called on the main thread because
     * each Observable observes on AndroidSchedulers.mainThread().
     */
    public interface SuggestionListener {

        void onError(Throwable e);

        void onSuggestionCallback(ArrayList<SuggestionItem> suggestions);
    }
}
