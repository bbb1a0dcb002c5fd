/*
 * Loads the full comment thread of one status from the server, fills in each sender's name, stores
 * the comments, and can show a comment notification. execute subscribes to doInBackground. When
 * the context is an RxActivity, it ties the subscription to that activity and reports to the
 * optional CommentsTaskCallback. doInBackground parses the response with ThreadDeserializer, then
 * on an io thread takes names from ProfileCache and fetches the rest in one blocking bulk call
 * through getProfiles. getProfiles also adds each fetched profile to the cache.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.NotificationsUtil;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class CommentsTask {

    /**
     * Status whose thread is fetched and under which the comments are stored.
     */
    long statusId;
    /**
     * Used for the API client, the notification and the toast; when it is an RxActivity, the
     * subscription's lifetime is bound to it.
     */
    Context ctx;
    /**
     * When non-null, a comment notification is shown from these extras once the sender names are
     * resolved.
     */
    Bundle extras = null;
    /**
     * Only consulted on the RxActivity path in execute.
     */
    @Nullable
    CommentsTaskCallback taskCallback;

    public CommentsTask(Context ctx, long statusId) {
        this.ctx = ctx;
        this.statusId = statusId;
        taskCallback = null;
    }

    /**
     * Leaves taskCallback at its default null, so no success or error is reported through it.
     */
    public CommentsTask(Context ctx, long statusId, Bundle extras) {
        this.ctx = ctx;
        this.statusId = statusId;
        this.extras = extras;
    }

    public CommentsTask(Context ctx, long statusId, @Nullable CommentsTaskCallback callback) {
        this.ctx = ctx;
        this.statusId = statusId;
        taskCallback = callback;
    }

    /**
     * Each call subscribes to a new doInBackground chain. Only the RxActivity branch moves results
     * to the main thread and reports to taskCallback.
     */
    public void execute() {
        //Tie the subscription to the activity when there is one
        if (ctx instanceof RxActivity) {
            // Results are delivered on the main thread, and the subscription is handed to the
            // activity through addSubscription.
            Subscription subscription = doInBackground()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<Comment>>() {
                               @Override
                               public void onCompleted() {

                               }

                               @Override
                               public void onError(Throwable e) {
                                   Timber.e(e, e.getMessage());
                                   if (taskCallback != null) {
                                       taskCallback.onError();
                                   }
                               }

                               @Override
                               public void onNext(List<Comment> comments) {
                                   // onPostExecute gets "ok" here, so it shows no toast; success
                                   // is then reported to the callback.
                                   onPostExecute("ok");
                                   if (taskCallback != null) {
                                       taskCallback.onSuccess();
                                   }
                               }
                           }
                    );
            ((RxActivity) ctx).addSubscription(subscription);
        } else {
            // Without an activity there is no observeOn, so onNext runs on the thread
            // doInBackground delivers on. Errors are only logged, with no callback.
            doInBackground().subscribe(new Subscriber<List<Comment>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, e.getMessage());
                }

                @Override
                public void onNext(List<Comment> comments) {
                    onPostExecute("ok");
                }
            });
        }
    }

    /**
     * Builds the Retrofit call for this status with ThreadDeserializer registered for List, so the
     * response arrives as a comment list. It then enriches and stores that list on the io
     * scheduler and emits it in its original order.
     */
    private Observable<List<Comment>> doInBackground() {
        Gson gson = new GsonBuilder().registerTypeAdapter(List.class, new ThreadDeserializer()).create();
        Api api = ApiUtil.getApi(ctx, gson);

        return api.getCommentThread(statusId, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .observeOn(Schedulers.io())
                .map(new Func1<List<Comment>, List<Comment>>() {
                    @Override
                    public List<Comment> call(List<Comment> comments) {
                        // Used as a set of sender ids that have no cached profile, so a sender
                        // with several comments is looked up once.
                        HashMap<String, Boolean> senders = new HashMap<>();
                        int i = 0;
                        for (i = 0; i < comments.size(); i++) {
                            Comment comment = comments.get(i);
                            User sender = comment.getSender();
                            // A cached profile fills first name, last name and image timestamp
                            // straight away.
                            RefreshUsersTask.UserProfile profile = ProfileCache.getInstance().getProfile(sender.getUserId());
                            if (profile == null) {
                                senders.put(sender.getUserId(), true);
                            } else {
                                sender.setFirstName(profile.getFirstName());
                                sender.setLastName(profile.getLastName());
                                sender.setImageTimestamp(profile.getProfileTs());
                            }
                        }

                        HashMap<String, User> profiles = null;
                        // The network lookup runs only if at least one sender was missing from the
                        // cache.
                        if (senders.size() != 0) {
                            // getProfiles blocks this io thread until the bulk profile call
                            // returns or fails.
                            profiles = getProfiles(ctx, new ArrayList<String>(senders.keySet()));
                        }

                        if (profiles != null) {
                            // This second pass fills names only; the fetched image timestamp is
                            // cached by getProfiles but not copied onto the sender here.
                            for (i = 0; i < comments.size(); i++) {
                                Comment comment = comments.get(i);
                                User sender = comment.getSender();
                                User user = profiles.get(sender.getUserId());
                                // Senders for whom the server returned no profile keep whatever
                                // names they already had.
                                if (user != null) {
                                    sender.setFirstName(user.getFirstName());
                                    sender.setLastName(user.getLastName());
                                }
                            }
                        }

                        // The notification is shown after names are resolved and before the
                        // comments are stored.
                        if (extras != null) {
                            NotificationsUtil.showCommentNotification(ctx, extras);
                        }
                        // Stores the enriched list under this task's statusId before it is emitted
                        // to execute's subscriber.
                        CommentsContract.addComments(statusId, comments, 1, true);
                        return comments;
                    }
                });
    }

    /**
     * Shows an error toast only when result is null or anything other than "ok"; both callers pass
     * "ok".
     */
    private void onPostExecute(String result) {
        if (result == null || !result.equals("ok") ) {
            Toast.makeText(ctx, "Your request couldn't be processed. Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches profiles for the given user ids in one blocking request, caches each in ProfileCache
     * and returns them keyed by id. On a failure the map holds whatever was parsed before it,
     * possibly nothing.
     */
    private HashMap<String, User> getProfiles(Context context, ArrayList<String> Ids) {
        Response response;
        HashMap<String, User> results = new HashMap<String, User>();

        JSONArray profileIds = new JSONArray();

        // Ids are sent as JSON numbers; an id that is not a valid int is printed and left out of
        // the request.
        for (String match: Ids) {
            try {
                profileIds.put(Integer.valueOf(match));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        //Now we need to have the keys id, username and deviceid
        JSONObject request = new JSONObject();
        try {
            UserUtil userUtil = UserUtil.getInstance();
            request.put("id", userUtil.mId);
            request.put("username", UserUtil.getInstance().mUsername);
            // The device id is built from Settings.Secure.ANDROID_ID with an "and|" prefix.
            request.put("deviceid", "and|" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            request.put("exclude_birthday", true);
            request.put("exclude_distance", true);
            request.put("ids", profileIds);
            Timber.d("Profiles Bulk Request %s", request);
            Api api = ApiUtil.getApi(context);
            TypedJsonString typedRequest = new TypedJsonString(request.toString());
            response = null;
            try {
                // toBlocking().first() waits for the first emitted response. Any error is logged
                // and leaves response null, so an empty map is returned.
                response = api.getProfileBulk(typedRequest, userUtil.mToken).toBlocking().first();
            } catch (Exception e) {
                Timber.e(e, e.getMessage());
            }
            if (response != null) {
                InputStream profileStream;
                try {
                    profileStream = response.getBody().in();
                    if (profileStream != null) {
                        // Streams the body with android.util.JsonReader, reading the fields it
                        // needs and skipping every other key, so extra fields do not stop the
                        // parse.
                        JsonReader jsonReader = new JsonReader(new InputStreamReader(profileStream, "UTF-8"));
                        try {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                String key = jsonReader.nextName();
                                // Only the profiles array is read; any other top-level key is
                                // skipped.
                                if (key.equals("profiles")) {
                                    jsonReader.beginArray();
                                    String id, firstName, lastName;
                                    int profileTs;
                                    for (int i =0; jsonReader.hasNext() ; i ++) {
                                        // Each profile starts from empty names and timestamp 0, so
                                        // a missing field yields "" or 0 instead of a value from
                                        // the previous profile.
                                        id = "";
                                        firstName = "";
                                        lastName = "";
                                        profileTs = 0;
                                        jsonReader.beginObject();
                                        while (jsonReader.hasNext()) {
                                            String innerKey = jsonReader.nextName();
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
                                                // These values are consumed even though they are
                                                // unused, so the reader can move on to the next
                                                // name.
                                                case "distance":
                                                    jsonReader.nextDouble();
                                                    break;
                                                case "joined":
                                                    jsonReader.nextLong();
                                                    break;
                                                case "image_info":
                                                    jsonReader.beginObject();
                                                    while (jsonReader.hasNext()) {
                                                        String infoKey = jsonReader.nextName();
                                                        switch (infoKey) {
                                                            // user_image_ts becomes the profile timestamp;
                                                            // cover_image_ts is read and dropped.
                                                            case "user_image_ts":
                                                                profileTs = jsonReader.nextInt();
                                                                break;
                                                            case "cover_image_ts":
                                                                jsonReader.nextInt();
                                                                break;
                                                            default:
                                                                jsonReader.skipValue();
                                                        }
                                                    }
                                                    jsonReader.endObject();
                                                    break;
                                                default:
                                                    jsonReader.skipValue();
                                            }
                                        }
                                        jsonReader.endObject();
                                        // The same profile goes into the returned map and into
                                        // ProfileCache, so later lookups for this id can be served
                                        // from the cache.
                                        User user = new User(id, firstName, lastName, profileTs);
                                        //Cache these records
                                        RefreshUsersTask.UserProfile userProfile = new RefreshUsersTask.UserProfile(id, firstName, lastName, profileTs);
                                        ProfileCache.getInstance().putProfile(id, userProfile);
                                        results.put(id, user);
                                    }
                                    jsonReader.endArray();
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endObject();
                        } finally {
                            // Closing the reader also closes the response stream, even when
                            // parsing throws.
                            jsonReader.close();
                        }
                    }
                } catch (IOException e) {
                    // An IOException while reading stops parsing; profiles stored before it remain
                    // in results and in the cache.
                    e.printStackTrace();
                }
            }
        } catch (JSONException | NullPointerException e) {
            // Any JSONException or NullPointerException in the block ends it early, and the
            // results gathered so far are still returned.
            e.printStackTrace();
        }
        return results;

    }

    /**
     * Called on the main thread from execute's RxActivity branch to report how the fetch ended.
     */
    public interface CommentsTaskCallback {
        void onSuccess();
        void onError();
    }

    /**
     * Parses a single thread response of the form {"thread": {"status_id": n, "comments": [...]}}.
     * Every comment gets the thread's status_id and is built by the same rules as in
     * ThreadBulkDeserializer.
     */
    public static class ThreadDeserializer implements JsonDeserializer<List<Comment>> {

        @Override
        public List<Comment> deserialize(JsonElement json,
                                         Type typeOfT,
                                         JsonDeserializationContext context) throws JsonParseException {


            JsonElement value = json.getAsJsonObject().get("thread");

            long statusId = value.getAsJsonObject().get("status_id").getAsLong();
            JsonElement commentsElements = value.getAsJsonObject().get("comments");
            ArrayList<Comment> comments = new ArrayList<Comment>();

            JsonArray commentJsonArray = commentsElements.getAsJsonArray();
            if (commentJsonArray != null) {
                for (JsonElement jsonElement: commentJsonArray) {
                    String mentions = "";
                    JsonObject commentObject = jsonElement.getAsJsonObject();
                    long commentId = commentObject.get("comment_id").getAsLong();
                    String senderId = commentObject.get("commenter_id").getAsString();
                    long timestamp = commentObject.get("timestamp").getAsLong();
                    String type = commentObject.get("type").getAsString();
                    JsonElement commentJsonElement = commentObject.get("comment");
                    // A comment whose text is not a JSON primitive throws here and is logged and
                    // skipped; the remaining comments are still returned.
                    try {
                        //This can be either a string or a JSON object.
                        String comment = commentJsonElement.getAsString();
                        if (commentObject.has("mentions")) {
                            mentions = commentObject.get("mentions").toString();
                        }
                        User user;
                        // Comments with sender_number get a placeholder user with id "0" named by
                        // sender_name. Others carry only the commenter id until doInBackground
                        // fills in names.
                        if (commentObject.has("sender_number")) {
                            user = new User("0", commentObject.get("sender_name").getAsString(), "", 0L);
                        } else {
                            user = new User(senderId);
                        }
                        Comment object = new Comment(statusId, commentId, user, timestamp, comment, mentions, type, false);
                        comments.add(object);
                    } catch (UnsupportedOperationException | ClassCastException e) {
                        Timber.d(e, e.getMessage());
                    }
                }
            }

            return comments;
        }
    }
}
