/*
 * Drives a comment thread screen for one status: it reads the thread's comments from the local
 * database into an in-memory list, hands that list to a CommentsView, and sends new, edited and
 * deleted comments, photos and rebroadcasts to the server through Retrofit calls wrapped in RxJava
 * observables. Sends, photo posts and deletes change the in-memory list first and tell the view
 * the changed position, then reconcile with the server result, falling back to a database reload
 * through loadComments on failure. A successful server fetch in refreshThread ends in
 * loadComments, which calls fetchComments and replaces the list. Mention and place suggestions
 * come back through two listener fields that forward results to the view. The view field is
 * cleared in onDestroy, and several callbacks check it before use.
 */
package com.evtetia.groupup.presenters;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.beans.PlaceAutoComplete;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.db.contracts.ThreadsContract;
import com.evtetia.groupup.events.CommentEvent;
import com.evtetia.groupup.interfaces.SuggestionItem;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.tasks.ChatCommandsTasks;
import com.evtetia.groupup.tasks.CommentsTask;
import com.evtetia.groupup.tasks.FetchStatusTask;
import com.evtetia.groupup.ui.views.CommentsView;
import com.evtetia.groupup.ui.widgets.CommentEditText;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ImageServices;
import com.evtetia.groupup.utils.NetworkFunctions;
import com.evtetia.groupup.utils.Pair;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

import timber.log.Timber;

public class CommentsPresenterImpl implements CommentsPresenter {

    /**
     * Used as the Message what code of sendCommentHandler, so pending refresh requests can be
     * found and removed by this id before a new one is queued.
     */
    private final static int SEND_COMMENT_MESSAGE_ID = 150;
    /**
     * Server id of the status whose comments this presenter shows; it keys every database query
     * here and is put into request bodies as status_id.
     */
    public long statusId;
    /**
     * Set to null in onDestroy; asynchronous callbacks that may finish after that check it before
     * calling into the view.
     */
    CommentsView view;
    /**
     * Reused list holding the latest mention or place suggestions; it is cleared and refilled on
     * each callback, so the view receives the same list instance each time.
     */
    ArrayList<SuggestionItem> suggestionItems = new ArrayList<>();
    Api api;
    /**
     * Passed to ThreadsContract.addThread, together with statusId, when the thread is not current.
     */
    public String senderId;
    /**
     * When false, fetchComments registers the thread in ThreadsContract before marking it opened.
     */
    public boolean isCurrent;
    /**
     * Forwarded to ChatCommandsTasks.executeMentions as its first argument.
     */
    public boolean isPublic;
    /**
     * The list the view renders; positions handed to the view's insert and delete callbacks are
     * indexes into this list at the time of the call.
     */
    ArrayList<Comment> comments = new ArrayList<>();

    public CommentsPresenterImpl(long statusId, String senderId, boolean isCurrent, boolean isPublic, CommentsView view) {
        this.statusId = statusId;
        this.view = view;
        this.senderId = senderId;
        this.isCurrent = isCurrent;
        this.isPublic = isPublic;
        // The Api client is built once from the view's application and used for every JSON
        // request; uploadPhoto builds a second client per upload for the form post.
        api = ApiUtil.getApi(view.getApplication());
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
        // Each resume reloads from the database, so rows stored while the screen was paused
        // appear.
        loadComments();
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
        // Dropping the reference lets callbacks that arrive later see null; the ones in
        // sendComment, deleteComment and uploadPhoto test for it.
        view = null;
    }

    @Override
    public void onOptionItemSelected(int itemId) {

    }

    @Override
    public void onDestroyView() {

    }

    @Override
    public void loadComments() {
        // The refreshing indicator is switched on here, and this method never switches it off
        // itself.
        view.setRefreshing(true);
        // The source runs fetchComments synchronously at subscription; with no subscribeOn in the
        // chain it executes on the thread that calls loadComments, and observeOn only moves
        // delivery of the result to the main thread.
        Observable<ArrayList<Comment>> listObservable = Observable.create(new Observable.OnSubscribe<ArrayList<Comment>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Comment>> subscriber) {
                subscriber.onNext(fetchComments());
                subscriber.onCompleted();
            }
        });
        Subscription subscription = listObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ArrayList<Comment>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged; the list and the refreshing indicator are left
                        // as they were.
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(ArrayList<Comment> commentList) {
                        // A null list leaves the current contents unchanged; otherwise the list is
                        // replaced in place rather than reassigned, so the view keeps the same
                        // instance it was handed.
                        if (commentList != null) {
                            comments.clear();
                            comments.addAll(commentList);
                            view.onCommentsLoaded(comments);
                        }
                    }
                });
        // Registering the subscription with the view hands its lifetime to the view.
        view.addSubscription(subscription);
    }

    /**
     * Returns the thread's locally stored comments in the order the CommentsContract cursor yields
     * them, and as a side effect updates the thread record's count and newest id.
     */
    public ArrayList<Comment> fetchComments() {
        // The opened flag is read before markOpened so it reflects the state prior to this call;
        // refreshThread is triggered only when it was false.
        boolean isOpened = ThreadsContract.isOpened(statusId);
        if (!isCurrent) {
            ThreadsContract.addThread(statusId, senderId, 0, false);
        }
        ThreadsContract.markOpened(statusId);
        if (!isOpened) {
            // refreshThread's success path calls loadComments, so after a server fetch this method
            // runs again and rebuilds the list from the refreshed rows.
            refreshThread();
        }
        // Tracks the largest comment id in the cursor; starting at 0 means an empty thread never
        // raises it.
        long lastMessageId = 0;
        ArrayList<Comment> commentArray = new ArrayList<>();
        Cursor commentsCursor = CommentsContract.getComments(statusId);
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned without updating the thread.
        commentsCursor.moveToFirst();
        while (!commentsCursor.isAfterLast()) {
            String commentString = commentsCursor.getString(commentsCursor.getColumnIndex(CommentsContract.KEY_COMMENT));
            // These columns are looked up by literal name rather than contract constants, so the
            // cursor from getComments has to expose mentions_json, first_name, last_name, type and
            // timestamp under exactly these names.
            String mentions = commentsCursor.getString(commentsCursor.getColumnIndex("mentions_json"));
            long commentId = commentsCursor.getLong(commentsCursor.getColumnIndex(CommentsContract.KEY_COMMENT_ID));
            String userId = commentsCursor.getString(commentsCursor.getColumnIndex(CommentsContract.KEY_SENDER_ID));
            String senderFirst = commentsCursor.getString(commentsCursor.getColumnIndex("first_name"));
            String senderLast = commentsCursor.getString(commentsCursor.getColumnIndex("last_name"));
            String type = commentsCursor.getString(commentsCursor.getColumnIndex("type"));
            long timestamp = commentsCursor.getLong(commentsCursor.getColumnIndex("timestamp"));

            // The maximum id is taken over every row, including rows dropped below for having no
            // sender name.
            if (lastMessageId < commentId) {
                lastMessageId = commentId;
            }
            // Rows whose sender first name is null are skipped. For example, rows with ids 5 and 9
            // where row 9 has no first_name give a one-item list while lastMessageId becomes 9, so
            // updateThread receives count 1 and id 9.
            if (senderFirst != null) {
                User user = new User(userId, senderFirst, senderLast, timestamp);
                // Comments read from the database are built with the last flag false; the
                // optimistic ones created in sendComment and uploadPhoto pass true.
                Comment comment = new Comment(statusId, commentId, user, timestamp, commentString, mentions, type, false);
                commentArray.add(comment);
            }
            commentsCursor.moveToNext();
        }

        // The cursor is closed before the thread record is written.
        commentsCursor.close();
        // An empty result leaves the thread record untouched.
        if (commentArray.size() != 0) {
            ThreadsContract.updateThread(statusId, commentArray.size(), lastMessageId);
        }
        return commentArray;
    }

    // Refreshes the thread shortly after a comment was posted successfully
    private final Handler sendCommentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each delivered message triggers at most one refreshThread, and only while the view
            // is still attached.
            if (view != null) {
                refreshThread();
            }
        }
    };

    @Override
    public void sendComment(String message, @Nullable LinkedHashMap<String, CommentEditText.Pair<Integer, Integer>> mentions) {
        // A plain text send: every image argument and the retry request are null, so the full
        // method builds a new request from message and mentions.
        sendComment(message, null, null, null, null, null, mentions);
    }

    @Override
    public void retrySendComment(@NonNull JSONObject request) {
        // A retry resends a request body built by an earlier send, so the full method skips
        // construction and only reads back comment, type and mentions for the optimistic row.
        sendComment(null, request, null, null, null, null, null);
    }

    @Override
    public void retrySendComment() {

    }

    /**
     * Builds or reuses the JSON body, inserts an optimistic text comment, posts it, and on success
     * stores it locally and schedules a server refresh. Three input shapes are handled: a prebuilt
     * retry request, an image URL from uploadPhoto, or a text message with optional mentions; when
     * request is null the image URL takes precedence over message.
     */
    @Override
    public void sendComment(String message, @Nullable JSONObject request, @Nullable Long imageId, @Nullable Integer height, @Nullable Integer width, @Nullable String imageUrl, @Nullable LinkedHashMap<String, CommentEditText.Pair<Integer, Integer>> mentions) {
        // Defaults carried into the optimistic comment and the local row; type stays "text" unless
        // an image URL or retry request sets it.
        String messageString = "";
        String mentionsString = "";
        String type = "text";

        // A retry reuses the caller's JSONObject itself, so the object shown in a later retry
        // snackbar is that same instance.
        JSONObject commentRequest = request == null ? new JSONObject() : request;
        try {
            if (request == null) {
                // The identity fields come from the UserUtil singleton at send time; the auth
                // token is passed to postComment separately rather than in the body.
                commentRequest.put("id", UserUtil.getInstance().mId);
                commentRequest.put("username", UserUtil.getInstance().mUsername);
                commentRequest.put("deviceid", UserUtil.getInstance().deviceId);
                commentRequest.put("status_id", statusId);
                if (imageUrl != null) {
                    messageString = imageUrl;
                    commentRequest.put("comment", messageString);
                    // The type is chosen only by whether the URL contains ".gif" anywhere:
                    // "cat.gif" gives image/gif, while "cat.png" or "cat.webp" give image/jpeg.
                    if (imageUrl.contains(".gif")) {
                        type = "image/gif";
                        commentRequest.put("type", type);
                    } else {
                        type = "image/jpeg";
                        commentRequest.put("type", type);
                    }
                    // meta is added only when an image id is known, and then it holds image_id.
                    if (imageId != null) {
                        JSONObject metaObject = new JSONObject();
                        metaObject.put("image_id", imageId);
                        // Dimensions are sent only when both are present and non-zero. The Giphy
                        // path in uploadPhoto passes width and height 0, so its meta holds just
                        // image_id; the local upload passes 1600 for both, so its meta holds 1600
                        // by 1600.
                        if (width != null && width != 0 && height != null && height != 0) {
                            metaObject.put("height", height);
                            metaObject.put("width", width);
                        }
                        commentRequest.put("meta", metaObject);
                    }
                } else {
                    messageString = message;
                    commentRequest.put("comment", messageString);
                    // Text comments without mentions send no mentions key and keep mentionsString
                    // empty.
                    if (mentions != null && mentions.size() != 0) {
                        JSONObject mentionObjects = new JSONObject();
                        JSONArray peopleArray = new JSONArray();
                        JSONArray placesArray = new JSONArray();
                        // Keys are the mentioned ids; the LinkedHashMap keeps them in insertion
                        // order, which becomes the order in the people and places arrays.
                        for (String id : mentions.keySet()) {
                            CommentEditText.Pair<Integer, Integer> positionPair = mentions.get(id);
                            // The id is resolved against the view's suggestions to decide its
                            // kind; any item that is not a PlaceAutoComplete, including a missing
                            // one, is treated as a person mention.
                            SuggestionItem suggestionItem = view.getSuggestionItem(id);
                            if (suggestionItem instanceof PlaceAutoComplete) {
                                JSONObject place = new JSONObject();
                                // A place carries its detail JSON from getCommentJson plus its
                                // position in the text, but not the id key.
                                place.put("detail", new JSONObject(((PlaceAutoComplete) suggestionItem).getCommentJson()));
                                place.put("location", positionPair.getLocation());
                                place.put("length", positionPair.getLength());
                                placesArray.put(place);
                            } else {
                                JSONObject mention = new JSONObject();
                                mention.put("id", id);
                                mention.put("location", positionPair.getLocation());
                                mention.put("length", positionPair.getLength());
                                // Each person entry stores the whole message text under mention,
                                // alongside its id and span; for "hi Ann" with Ann at location 3
                                // and length 3 the entry holds location 3, length 3 and mention
                                // "hi Ann".
                                mention.put("mention", messageString);
                                peopleArray.put(mention);
                            }
                        }
                        // Empty arrays are left out, so a message with only place mentions sends a
                        // mentions object holding just places.
                        if (peopleArray.length() != 0) {
                            mentionObjects.put("people", peopleArray);
                        }
                        if (placesArray.length() != 0) {
                            mentionObjects.put("places", placesArray);
                        }
                        commentRequest.put("mentions", mentionObjects);
                        // The same mentions JSON is kept as a string for the optimistic comment
                        // and the local row, so the list shows mentions in the form that was sent.
                        mentionsString = mentionObjects.toString();
                    }
                }
            } else {
                // A retry request is read in the order comment, type, mentions; if mentions is
                // absent getJSONObject throws, the catch logs it, and the comment and type already
                // read are kept while mentionsString stays empty.
                messageString = commentRequest.getString("comment");
                type = commentRequest.getString("type");
                mentionsString = commentRequest.getJSONObject("mentions").toString();
            }
        } catch (JSONException e) {
            // A JSON failure is only logged; the request is still posted with whatever fields were
            // put before it.
            Timber.e(e, e.getMessage());
        }

        // Image comments are skipped here because uploadPhoto already inserted a placeholder row
        // for them before calling this method; inserting again would show the image twice.
        if (view != null && imageUrl == null) {
            UserUtil userUtil = UserUtil.getInstance();
            User user = new User(userUtil.mId, userUtil.firstName, userUtil.lastName, userUtil.imageTimestamp);
            // The optimistic row uses comment id 0 and the device clock in seconds, since no
            // server id exists yet.
            Comment newComment = new Comment(statusId, 0, user, System.currentTimeMillis() / 1000, messageString, mentionsString, type, true);
            comments.add(newComment);
            // The new comment is appended, so its index is the last position in the list.
            view.onCommentInserted(comments.size() - 1);
        }

        // The response body is reduced to its result string; a body that cannot be read or parsed
        // maps to null.
        Observable<String> observable = api.postComment(new TypedJsonString(commentRequest.toString()), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        String stringResponse = ApiUtil.toString(response);
                        if (stringResponse != null) {
                            try {
                                return new JSONObject(stringResponse).getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                        return null;
                    }
                });
        // Anonymous subscribers can only capture final locals, so the values computed above are
        // copied; typeForCheck and commentType hold the same value, as do mediaUrl and
        // finalMessageString.
        final String typeForCheck = type;
        final String mediaUrl = messageString;
        final String finalMessageString = messageString;
        final String finalMentionsString = mentionsString;
        final String commentType = type;
        final JSONObject retryRequest = commentRequest;
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the snackbar receives the exact request body for a later
                        // retry, and loadComments replaces the list with database rows, which
                        // drops the optimistic comment because it existed only in memory.
                        Timber.e(e, e.getMessage());
                        if (view != null) {
                            view.showRetrySnackBar(retryRequest);
                            loadComments();
                        }
                    }

                    @Override
                    public void onNext(String result) {
                        // Only an "ok" result has any effect; other results leave the optimistic
                        // comment in place until the next reload.
                        if (result.equals("ok")) {
                            if (view != null && view.getContext() != null) {
                                // Removing pending messages first debounces refreshes: three sends
                                // that succeed within one second leave a single refresh queued one
                                // second after the last of them.
                                sendCommentHandler.removeMessages(SEND_COMMENT_MESSAGE_ID);
                                sendCommentHandler.sendMessageDelayed(sendCommentHandler.obtainMessage(SEND_COMMENT_MESSAGE_ID, result), 1000);
                                UserUtil userUtil = UserUtil.getInstance();
                                User user = new User(userUtil.mId, userUtil.firstName, userUtil.lastName, userUtil.imageTimestamp);
                                // The sent comment is stored locally with id 0 and the last flag
                                // true, so a reload before the server refresh still shows it.
                                CommentsContract.addComment(new Comment(statusId, 0, user, System.currentTimeMillis() / 1000, finalMessageString, finalMentionsString, commentType, true), true);
                                // The image types set by this method, image/gif and image/jpeg,
                                // both contain "image", so either records its URL in the history
                                // and broadcast media lists, while text comments do not.
                                if (typeForCheck.contains("image")) {
                                    HistoryContract.addMediaUrl(statusId, mediaUrl);
                                    BroadcastContract.addMediaUrl(statusId, mediaUrl);
                                }
                                // Tells the view the thread changed, as the delete path does for
                                // image comments.
                                view.setThreadChangedResult();
                            } else {
                                // This branch runs when the view or its context is gone; other
                                // listeners learn of the new comment through a CommentEvent on the
                                // default EventBus carrying the status id as a string and
                                // show_count false.
                                refreshThread();
                                Bundle bundle = new Bundle();
                                bundle.putString("status_id", String.valueOf(statusId));
                                bundle.putBoolean("show_count", false);
                                EventBus.getDefault().post(new CommentEvent(bundle));
                            }
                        }
                    }
                });
    }

    @Override
    public void getMentions(FragmentActivity fragmentActivity, String inputString) {
        // The activity is wrapped in a WeakReference before it reaches the task, so the pending
        // lookup does not hold it strongly; results arrive through suggestionListener.
        ChatCommandsTasks.executeMentions(isPublic, new WeakReference<>(fragmentActivity), inputString, statusId, suggestionListener);
    }

    @Override
    public void getEveryoneMention(FragmentActivity fragmentActivity) {
        // Uses the separate everyoneCommandListener, which passes only user suggestions to the
        // view.
        ChatCommandsTasks.executeEveryone(new WeakReference<>(fragmentActivity), statusId, everyoneCommandListener);
    }

    /**
     * Shared by mention and place lookups, so whichever lookup answers last decides what the view
     * shows.
     */
    ChatCommandsTasks.SuggestionListener suggestionListener = new ChatCommandsTasks.SuggestionListener() {
        @Override
        public void onError(Throwable e) {
            // A failed lookup clears the suggestions shown rather than leaving stale ones.
            view.onClearSuggestions();
        }

        @Override
        public void onSuggestionCallback(ArrayList<SuggestionItem> suggestions) {
            suggestionItems.clear();
            suggestionItems.addAll(suggestions);
            view.onSetSuggestions(suggestionItems);
        }
    };

    @Override
    public void getPlaceSuggestions(FragmentActivity fragmentActivity, String inputString) {
        // Unlike mentions, place lookups take neither statusId nor isPublic.
        ChatCommandsTasks.executePlace(new WeakReference<>(fragmentActivity), inputString, suggestionListener);
    }

    /**
     * Unlike sendComment, edits make no optimistic change; the list only updates after an "ok"
     * result triggers refreshThread and the reload that follows it.
     */
    @Override
    public void updateComment(long commentId, String message, @Nullable String mentions) {
        JSONObject commentRequest = new JSONObject();
        try {
            commentRequest.put("id", UserUtil.getInstance().mId);
            commentRequest.put("username", UserUtil.getInstance().mUsername);
            commentRequest.put("deviceid", UserUtil.getInstance().deviceId);
            commentRequest.put("status_id", statusId);
            commentRequest.put("comment", message);
            // The mentions string must be JSON object text; a null or empty string sends no
            // mentions key, and unparsable text throws into the catch, leaving the request without
            // mentions.
            if (mentions != null && mentions.length() != 0) {
                JSONObject innerMentionsObj = new JSONObject(mentions);
                commentRequest.put("mentions", innerMentionsObj);
            }
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
        }

        // The comment id goes to editComment as a separate argument; the body carries the same
        // identity fields as a new comment.
        Observable<String> observable = api.editComment(commentId, new TypedJsonString(commentRequest.toString()), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        String stringResponse = ApiUtil.toString(response);
                        if (stringResponse != null) {
                            try {
                                return new JSONObject(stringResponse).getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                        return null;
                    }
                });
        Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread())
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
                        if (result.equals("ok")) {
                            refreshThread();
                        }
                    }
                });
        // The edit's subscription is registered with the view, unlike the one in sendComment,
        // which is not kept.
        view.addSubscription(subscription);
    }

    /**
     * position must be the comment's index in comments at call time; the row leaves the screen
     * before the server answers.
     */
    @Override
    public void deleteComment(int position, final Comment comment) {
        JSONObject request = new JSONObject();
        try {
            request.put("id", UserUtil.getInstance().mId);
            request.put("deviceid", UserUtil.getInstance().deviceId);
            request.put("username", UserUtil.getInstance().mUsername);
            request.put("status_id", statusId);
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
        }
        // The in-memory removal happens only while the view has a context, so after onDestroy the
        // list is left as it was while the server delete still goes out.
        if (view != null && view.getContext() != null) {
            comments.remove(position);
            view.onCommentDeleted(position, comments.size());
        }

        // The server delete is keyed by the comment's own id; the body only identifies the user
        // and status.
        Observable<Response> responseObservable = api.deleteComment(comment.getCommentId(), new TypedJsonString(request.toString()), UserUtil.getInstance().mToken);

        responseObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    // A failed delete reloads from the database; since the local row is deleted
                    // only on success, the reload brings the comment back on screen.
                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                        if (view != null && view.getContext() != null) {
                            view.showErrorToast();
                            loadComments();
                        }
                    }

                    @Override
                    public void onNext(Response response) {
                        // Any delivered response counts as success; its body is not checked. Image
                        // comments store their URL as the comment text, so that text is what gets
                        // removed from the history and broadcast media lists.
                        if (comment.getType().contains("image")) {
                            HistoryContract.deleteMediaUrl(comment.getStatusId(), comment.getComment());
                            BroadcastContract.deleteMediaUrl(comment.getStatusId(), comment.getComment());
                            if (view != null && view.getContext() != null) {
                                view.setThreadChangedResult();
                            }
                        }
                        // The local row is removed last, for text and image comments alike.
                        CommentsContract.deleteComment(comment.getCommentId());
                    }
                });
    }

    /**
     * Rebroadcasts this status to a single user, who is sent as the only broadcast recipient with
     * the mutually added source value.
     */
    @Override
    public void rebroadcastStatus(String userId) {
        JSONObject toSend = new JSONObject();
        try {
            UserUtil userUtil = UserUtil.getInstance();
            // The id goes through Integer.valueOf here, while sendComment puts mId into the body
            // as it is.
            toSend.put("id", Integer.valueOf(userUtil.mId));
            toSend.put("status_id", statusId);
            toSend.put("username", userUtil.mUsername);
            // The device id is built from the platform ANDROID_ID with an "and|" prefix, rather
            // than the stored deviceId used by the comment requests.
            toSend.put("deviceid", "and|" + Settings.Secure.getString(view.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));

            // contacts is sent as an empty array; myfriends is true and the last known coordinates
            // from UserUtil are added.
            JSONArray contacts = new JSONArray();
            JSONArray broadcastRecipients = new JSONArray();
            JSONObject userObject = new JSONObject();
            // userId is sent as a number parsed from the string argument.
            userObject.put("id", Long.valueOf(userId));
            userObject.put("src", USER_SOURCE.SourceAddedMutually.getValue());
            broadcastRecipients.put(userObject);

            if (broadcastRecipients.length() != 0) {
                toSend.put("broadcast_recipients", broadcastRecipients);
            }
            toSend.put("contacts", contacts);
            toSend.put("myfriends", true);
            toSend.put("longitude", UserUtil.getInstance().lng);
            toSend.put("latitude", UserUtil.getInstance().lat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Timber.d("Rebroadcast Request: %s", toSend.toString());

        Observable<String> stringObservable = api.rebroadcastStatus(new TypedJsonString(toSend.toString()), UserUtil.getInstance().mToken)
                .map(new Func1<Response, String>() {
                    @Override
                    public String call(Response response) {
                        // Only a result of exactly "ok" passes through; a null response,
                        // unreadable body, parse error or any other result maps to null, which
                        // onNext ignores.
                        if (response != null) {
                            String stringResponse = ApiUtil.toString(response);
                            if (stringResponse != null) {
                                try {
                                    JSONObject jsonResponse = new JSONObject(stringResponse);
                                    Timber.d("Rebroadcast Response: %s", jsonResponse.toString());
                                    String result = jsonResponse.getString("result");
                                    if (result.equals("ok")) {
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
                        if (result != null) {
                            rebroadcastPostExecute(result);
                        }
                    }
                });
        view.addSubscription(subscription);
    }

    /**
     * Called only with "ok", since that is the only non-null value the map above emits.
     */
    private void rebroadcastPostExecute(String result) {
        view.onStatusRebroadcasted(result);
    }

    @Override
    public void fetchGroupUp() {
        // Runs FetchStatusTask for this status; the emitted value is discarded, errors are logged,
        // and the subscription is not registered with the view.
        new FetchStatusTask(view.getContext(), statusId).execute(view.getContext()).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, e.getMessage());
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    /**
     * Posts a photo comment from one of three sources, checked in order: a local file path, a
     * Flickr photo, then a Giphy URL. Each source first shows an optimistic placeholder comment,
     * then a server call returns an image id that is handed with the image URL to sendComment to
     * post the real comment.
     */
    @Override
    public void uploadPhoto(@Nullable String selectedPath, @Nullable Photo selectedFlickrPhoto, @Nullable String selectedGiphyUrl) {
        int imageWidth = 0;
        int imageHeight = 0;
        UserUtil sUserUtil = UserUtil.getInstance();
        // photoSize is 1600 when getConnection returns 1 and 1200 for any other value, and is
        // passed as both size limits to getTypedFileAndSize.
        int connection = NetworkFunctions.getConnection(view.getApplication());
        int photoSize;
        if (connection == 1) {
            photoSize = 1600;
        } else {
            photoSize = 1200;
        }

        // Form fields sent with a local upload; coordinates come from UserUtil and set_cover is
        // "false".
        HashMap<String, String> photoMap = new HashMap<>();
        photoMap.put("latitude", String.valueOf(sUserUtil.lat));
        photoMap.put("longitude", String.valueOf(sUserUtil.lng));
        photoMap.put("set_cover", "false");

        if (selectedPath != null) {
            view.showUploadNotification();
            String mimetype;
            // The extension check matches sendComment's: ".gif" anywhere in the path selects
            // image/gif, everything else is sent as JPEG. The filename joins the current millis,
            // user id and status id, for example 1000_7_42.jpg.
            if (selectedPath.contains(".gif")) {
                mimetype = "image/gif";
                photoMap.put("filename", System.currentTimeMillis() + "_" + sUserUtil.mId + "_" + statusId + ".gif");
            } else {
                mimetype = "image/jpeg";
                photoMap.put("filename", System.currentTimeMillis() + "_" + sUserUtil.mId + "_" + statusId + ".jpg");
            }
            if (view != null && view.getContext() != null) {
                User user = new User(sUserUtil.mId, sUserUtil.firstName, sUserUtil.lastName, sUserUtil.imageTimestamp);
                // The placeholder carries the local path as its text until a reload replaces the
                // list with database rows.
                Comment newComment = new Comment(statusId, 0, user, System.currentTimeMillis() / 1000, selectedPath, "", mimetype, true);
                comments.add(newComment);
                view.onCommentInserted(comments.size() - 1);
            }
            // A separate Api built for this mime type sends the multipart upload, while the client
            // in the api field serves the JSON requests.
            Api api_formpost = ApiUtil.getApi(view.getApplication(), mimetype);

            // The application context is captured so the callback can still reach the notification
            // service after the view is released.
            final Context appContext = view.getApplication();

            // The file is prepared with photoSize passed as both limits and returned with its
            // dimensions; if the pair or its file is null no upload happens and the placeholder
            // stays.
            Pair<TypedFile, List<Integer>> filePair = ImageServices.getTypedFileAndSize(view.getApplication(), selectedPath, mimetype, photoSize, photoSize);
            TypedFile typedFile = null;
            if (filePair != null) {
                typedFile = filePair.getLeft();
            }
            if (typedFile != null) {
                // The right side is read as width at index 0 and height at index 1.
                List<Integer> pair = filePair.getRight();
                photoMap.put("width", String.valueOf(pair.get(0)));
                photoMap.put("height", String.valueOf(pair.get(1)));
                api_formpost.uploadGroupUpPhoto(typedFile, statusId, sUserUtil.getAuthMap(), photoMap, sUserUtil.mToken)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Response>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Upload failures are only logged at debug level; the placeholder
                                // and the upload notification are not cleared here.
                                Timber.d(e, e.getMessage());
                            }

                            @Override
                            public void onNext(Response retroResponse) {
                                if (retroResponse != null) {
                                    String response = ApiUtil.toString(retroResponse);
                                    Timber.d("UPLOAD RESPONSE: %s", response);
                                    try {
                                        JSONObject obj = new JSONObject(response);
                                        if (obj.getString("result").equals("ok")) {
                                            String imageUrlResult = obj.getString("image_url");
                                            if (view != null && view.getContext() != null) {
                                                // With the view alive the notification is finished
                                                // with the new URL; otherwise the notification with
                                                // id 777 is cancelled directly through the system
                                                // service.
                                                view.onFinishUploadNotification(imageUrlResult);
                                            } else {
                                                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                                notificationManager.cancel(777);
                                            }
                                            // sendComment is given the returned image id and URL
                                            // with 1600 for both height and width, not the
                                            // measured size sent in the form; since imageUrl is
                                            // set, sendComment adds no second placeholder.
                                            sendComment(null, null, obj.getLong("image_id"), 1600, 1600, imageUrlResult, null);
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        });
            }
        } else {
            // Both remote sources skip the upload notification and close the preview dialog
            // instead.
            view.hidePreviewDialog();

            JSONObject request = new JSONObject();
            String url;

            if (selectedFlickrPhoto != null) {
                url = selectedFlickrPhoto.getMediumUrl();

                // Without a known medium size the dimensions fall back to 1600 by 1600; the
                // request then omits height and width while sendComment still receives 1600 for
                // both.
                if (selectedFlickrPhoto.getMediumSize() != null) {
                    imageWidth = selectedFlickrPhoto.getMediumSize().getWidth();
                    imageHeight = selectedFlickrPhoto.getMediumSize().getHeight();
                } else {
                    imageWidth = 1600;
                    imageHeight = 1600;
                }
                UserUtil user = UserUtil.getInstance();
                try {
                    request.put("id", Integer.valueOf(user.mId));
                    if (selectedFlickrPhoto.getMediumSize() != null) {
                        request.put("height", imageHeight);
                        request.put("width", imageWidth);
                    }
                    request.put("username", user.mUsername);
                    request.put("deviceid", "and|" + Settings.Secure.getString(view.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));

                    // Nothing is uploaded for remote sources; the request names only the URL and
                    // its content type.
                    request.put("content-type", "image/jpeg");
                    request.put("url", url);
                } catch (JSONException e) {

                }

                if (view != null && view.getContext() != null) {
                    User userModel = new User(sUserUtil.mId, sUserUtil.firstName, sUserUtil.lastName, sUserUtil.imageTimestamp);
                    Comment newComment = new Comment(statusId, 0, userModel, System.currentTimeMillis() / 1000, selectedFlickrPhoto.getMediumUrl(), "", "image/jpeg", true);
                    comments.add(newComment);
                    view.onCommentInserted(comments.size() - 1);
                }
            } else if (selectedGiphyUrl != null) {
                // A Giphy URL is sent as image/gif with no dimensions; width and height stay 0, so
                // the later sendComment call adds only image_id to meta.
                url = selectedGiphyUrl;
                UserUtil user = UserUtil.getInstance();
                try {
                    request.put("id", Integer.valueOf(user.mId));
                    request.put("username", user.mUsername);
                    request.put("deviceid", "and|" + Settings.Secure.getString(view.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));

                    request.put("content-type", "image/gif");
                    request.put("url", url);
                } catch (JSONException e) {

                }
                // Unlike the other two sources, this placeholder is added whenever the view is
                // non-null, without checking its context.
                if (view != null) {
                    User userModel = new User(sUserUtil.mId, sUserUtil.firstName, sUserUtil.lastName, sUserUtil.imageTimestamp);
                    Comment newComment = new Comment(statusId, 0, userModel, System.currentTimeMillis() / 1000, selectedGiphyUrl, "", "image/gif", true);
                    comments.add(newComment);
                    view.onCommentInserted(comments.size() - 1);
                }
            }

            // Copied into finals for capture by the callback; for Giphy both remain 0.
            final int finalWidth = imageWidth;
            final int finalHeight = imageHeight;
            api.addGroupUpPhoto(new TypedJsonString(request.toString()), statusId, sUserUtil.getAuthMap(), sUserUtil.mToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Response>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.d(e, e.getMessage());
                        }

                        @Override
                        public void onNext(Response retroResponse) {
                            if (retroResponse != null) {
                                String response = ApiUtil.toString(retroResponse);
                                Timber.d("UPLOAD RESPONSE: %s", response);
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    if (obj.getString("result").equals("ok")) {
                                        // The posted URL is read back from the request built
                                        // above, so the comment text matches the URL that was sent
                                        // for Flickr and Giphy alike.
                                        sendComment(null, null, obj.getLong("image_id"),
                                                finalHeight, finalWidth, request.getString("url"), null);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void checkForEmptyState() {
        // The empty state depends on the in-memory list, so it reflects optimistic inserts and
        // deletes as well as loaded rows.
        view.showEmptyState(comments.size() == 0);
    }

    /**
     * Answers the everyone command: only UserItem entries are kept, in their original order, and
     * passed to the view in one call.
     */
    ChatCommandsTasks.SuggestionListener everyoneCommandListener = new ChatCommandsTasks.SuggestionListener() {
        @Override
        public void onError(Throwable e) {
            view.onClearSuggestions();
        }

        @Override
        public void onSuggestionCallback(ArrayList<SuggestionItem> suggestions) {
            int size = suggestions.size();
            ArrayList<UserItem> userItems = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                SuggestionItem item = suggestions.get(i);
                if (item instanceof UserItem) {
                    userItems.add((UserItem) item);
                }
            }
            view.everyoneMentioned(userItems);
        }
    };

    @Override
    public void refreshThread() {
        // Fetches the thread from the server through CommentsTask using the view's context; on
        // success loadComments rebuilds the list from the database, and failures are ignored.
        new CommentsTask(view.getContext(), statusId, new CommentsTask.CommentsTaskCallback() {
            @Override
            public void onSuccess() {
                loadComments();
            }

            @Override
            public void onError() {

            }
        }).execute();
    }

    @Override
    public void onRetrySendCommentClicked(JSONObject commentRequest) {
        // A retry click resends the stored request body through the same path as retrySendComment.
        retrySendComment(commentRequest);
    }
}
