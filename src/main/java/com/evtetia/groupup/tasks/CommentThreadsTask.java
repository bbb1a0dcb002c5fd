/*
 * Fetches new comments for the user's opened comment threads in one bulk request, stores them, and
 * reports how many arrived per status. getRequest reads the opened threads from the local database
 * and builds the JSON body; a null body short-circuits the chain into a single null list.
 * Otherwise ThreadBulkDeserializer parses the bulk response into Comment objects. Each sender gets
 * a name from the poll recipients or, failing that, the invite recipients, and then the comments
 * are saved. The emitted map is keyed by status id and holds the count of fetched comments, or is
 * null when nothing was fetched.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.db.contracts.PollRecipientsContract;
import com.evtetia.groupup.db.contracts.ThreadsContract;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class CommentThreadsTask {

    /**
     * Emits once: a status id to count map, or null when no request was built or the response held
     * no comments. Passing null for statusId covers every opened thread, a nonzero id limits
     * status_ids to that id, and 0 yields no status ids, so nothing is requested.
     */
    public static Observable<HashMap<Long, Integer>> execute(final Context appContext, @Nullable final Long statusId)
    {
        // Because of the subscribeOn below, everything up to the API call runs on the io
        // scheduler, including the cursor reads in getRequest.
        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
            @Override
            public void call(Subscriber<? super JSONObject> subscriber) {
                // getRequest may return null; it is still emitted so the flatMap can turn it into
                // a null result instead of an empty stream.
                subscriber.onNext(getRequest(statusId));
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<JSONObject, Observable<List<Comment>>>() {
                    @Override
                    public Observable<List<Comment>> call(JSONObject request) {
                        // A null request skips the network call and passes a single null list
                        // downstream, which the map step turns into a null map.
                        if (request == null) {
                            return Observable.create(new Observable.OnSubscribe<List<Comment>>() {
                                @Override
                                public void call(Subscriber<? super List<Comment>> subscriber) {
                                    subscriber.onNext(null);
                                    subscriber.onCompleted();
                                }
                            });
                        }
                        // The Gson handed to the Api has ThreadBulkDeserializer registered for
                        // List, so the bulk body comes back as one flat list across all statuses.
                        Gson gson = new GsonBuilder().registerTypeAdapter(List.class, new ThreadBulkDeserializer()).create();
                        Api api = ApiUtil.getApi(appContext, gson);
                        // The JSON body is sent as a raw string together with the session token
                        // held by UserUtil.
                        return api.getThreadBulk(new TypedJsonString(request.toString()), UserUtil.getInstance().mToken);
                    }
                })
                .map(new Func1<List<Comment>, HashMap<Long, Integer>>() {
                    @Override
                    public HashMap<Long, Integer> call(List<Comment> comments) {
                        // Stays null for a null or empty list, so callers see null rather than an
                        // empty map.
                        HashMap<Long, Integer> newCommentsMap = null;
                        if (comments != null && comments.size() != 0) {


                            for (Comment comment : comments) {
                                User sender = comment.getSender();

                                // The poll recipient row for the sender's id supplies first and
                                // last name when one exists.
                                Cursor pollCursor = PollRecipientsContract.getStatusPoller(sender.getUserId());
                                if (pollCursor.moveToFirst()) {
                                    sender.setFirstName(pollCursor.getString(pollCursor.getColumnIndex("name")));
                                    sender.setLastName(pollCursor.getString(pollCursor.getColumnIndex("last_name")));
                                }
                                pollCursor.close();

                                //Fall back to the invite recipients when no poll recipient matched.
                                if (sender.getFirstName() == null) {
                                    Cursor inviteCursor = InviteRecipientContract.getStatusRespondant(sender.getUserId());
                                    if (inviteCursor.moveToFirst()) {
                                        sender.setFirstName(inviteCursor.getString(inviteCursor.getColumnIndex("name")));
                                        sender.setLastName(inviteCursor.getString(inviteCursor.getColumnIndex("last_name")));
                                    }
                                    inviteCursor.close();
                                }
                            }

                            // Runs after the name lookups, so the Comment objects passed in
                            // already have their senders' names set.
                            CommentsContract.addComments(comments, 0, false);

                            newCommentsMap = new HashMap<>();
                            // Counts comments per status: three fetched comments for status 7 and
                            // one for status 9 give {7=3, 9=1}.
                            for (Comment comment : comments) {
                                long statusId = comment.getStatusId();
                                newCommentsMap.put(comment.getStatusId(), (newCommentsMap.containsKey(statusId)) ? (newCommentsMap.get(statusId) + 1) : 1);
                            }
                        }
                        return newCommentsMap;
                    }
                });
    }

    public static Observable<HashMap<Long, Integer>> execute(final Context appContext)
    {
        return execute(appContext, null);
    }

    @Nullable
    private static JSONObject getRequest(@Nullable Long statusToFetch) {
        HashMap<Long, Long> statusLastRequested = new HashMap<>();
        //This is for the semantics of fetching the threads for all the opened statuses
        ArrayList<Long> statuses = new ArrayList<>();

        // A nonzero requested id becomes the only entry in status_ids, because the loop below adds
        // opened thread ids only when no id was requested.
        if (statusToFetch != null && statusToFetch != 0) {
            statuses.add(statusToFetch);
        }

        Cursor statusCursor = ThreadsContract.getOpenedThreads();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        statusCursor.moveToFirst();
        while (statusCursor.isAfterLast() == false) {
            long statusId = statusCursor.getLong(statusCursor.getColumnIndex("status_id"));
            long lastCommentId = statusCursor.getLong(statusCursor.getColumnIndex("last_comment_read_id"));
            // Only threads with a nonzero last_comment_read_id get a since entry. When the
            // requested id is 0, the entry is kept just for a thread whose id equals it; otherwise
            // every such opened thread is recorded. For example, opened threads 5 (read up to 120)
            // and 6 (read id 0) give since {"5":120}.
            if (lastCommentId != 0) {
                if (statusToFetch != null && statusToFetch == 0) {
                    if (statusId == statusToFetch) {
                        statusLastRequested.put(statusToFetch, lastCommentId);
                    }
                } else {
                    statusLastRequested.put(statusId, lastCommentId);
                }
            }
            // With no requested id, every opened thread is fetched.
            if (statusToFetch == null) {
                statuses.add(statusId);
            }

            statusCursor.moveToNext();
        }
        statusCursor.close();
        JSONObject request = null;
        //Nothing to fetch here if we don't have any opened statuses
        if (statuses.size() != 0) {
            request = new JSONObject();

            //Setup the status_ids array
            try {
                JSONArray statusArray = new JSONArray();
                for (long status: statuses) {
                    statusArray.put(status);
                }
                //Setup the since JSON map.
                JSONObject sinceObj = new JSONObject();
                // JSON object keys must be strings, so status ids become keys like "5" that map to
                // the last read comment id.
                for (long statusId: statusLastRequested.keySet()) {
                    sinceObj.put(String.valueOf(statusId), statusLastRequested.get(statusId));
                }

                // These identity fields come from the UserUtil singleton; the session token is
                // sent separately in execute.
                request.put("id", UserUtil.getInstance().mId);
                request.put("username", UserUtil.getInstance().mUsername);
                request.put("deviceid", UserUtil.getInstance().deviceId);
                request.put("status_ids", statusArray);
                request.put("since", sinceObj);
            } catch (JSONException e) {
                // On a JSON error the partly filled request is still returned, not null.
                Timber.d(e, e.getMessage());
            }
        }

        return request;
    }


    /**
     * Parses a bulk response of the form {"comments": {"<statusId>": {"comments": [...]}}} into
     * one flat list. Each status key is parsed with Long.valueOf and stamped on that key's
     * comments.
     */
    public static class ThreadBulkDeserializer implements JsonDeserializer<List<Comment>> {

        @Override
        public List<Comment> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            ArrayList<Comment> comments = new ArrayList<>();

            JsonElement commentsElements = json.getAsJsonObject().get("comments");

            JsonObject commentsObj = commentsElements.getAsJsonObject();
            
            for (Map.Entry<String, JsonElement> entry: commentsObj.entrySet()) {
                JsonObject jsonObj = entry.getValue().getAsJsonObject();
                long statusId = Long.valueOf(entry.getKey());
                JsonArray commentJsonArray = jsonObj.get("comments").getAsJsonArray();
                if (commentJsonArray != null) {
                    for (JsonElement jsonElement: commentJsonArray) {
                        String mentions = "";
                        JsonObject commentObject = jsonElement.getAsJsonObject();
                        long commentId = commentObject.get("comment_id").getAsLong();
                        String senderId = commentObject.get("commenter_id").getAsString();
                        long timestamp = commentObject.get("timestamp").getAsLong();
                        String type = commentObject.get("type").getAsString();
                        JsonElement commentJsonElement = commentObject.get("comment");
                        // Only the comment text and sender building are guarded. A comment whose
                        // text is not a JSON primitive makes getAsString throw; that one comment
                        // is logged and dropped while the rest are kept.
                        try {
                            //This can be either a string or a JSON object.
                            String comment = commentJsonElement.getAsString();
                            if (commentObject.has("mentions")) {
                                // mentions holds the raw JSON text of the field and stays empty
                                // when the field is absent.
                                mentions = commentObject.get("mentions").toString();
                            }
                            User user;
                            // A comment carrying sender_number gets a placeholder user with id "0"
                            // and sender_name as first name. Other comments carry only the
                            // commenter id, and execute fills in their names later.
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
            }

            return comments;
        }
    }
}
