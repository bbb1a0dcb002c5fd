/*
 * Downloads one status by its id, parses the JSON reply into a Status, its invite and poll
 * recipients and its comments, and writes them to the local database. The work starts in execute:
 * the fetchStatus call runs on the io scheduler, and its map step hands the reply body to
 * doInBackground. doInBackground fills the four list fields. It collects every user whose name is
 * not yet in ProfileCache into a map, then getProfiles fills that map with one blocking bulk
 * request. Entries whose user id has left that map are then dropped, and the rest are stored
 * through the contracts. The lists are fields and are never cleared, so running the same instance
 * twice adds to what the first run left.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.JsonReader;
import android.widget.Toast;

import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.interfaces.StatusResponse;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.Status;
import com.evtetia.groupup.models.StatusBroadcastRecipient;
import com.evtetia.groupup.models.StatusPollRecipient;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Keeps the id of the status to open and the lists that one parse fills, which doInBackground
 * writes to the database when it finishes.
 */
public class FetchStatusTask {

    /**
     * Used by getProfiles for the API client and the device id; when it is null, getProfiles
     * returns before making any request.
     */
    Context ctx;
    ArrayList<Status> statusList = new ArrayList<>();
    ArrayList<StatusResponse> statusInviteResponses = new ArrayList<>();
    ArrayList<StatusResponse> statusPollResponses = new ArrayList<>();
    ArrayList<Comment> commentArrayList = new ArrayList<>();
    long startTime;
    /**
     * Sent as the id argument of fetchStatus; stays 0 when no usable id was given.
     */
    private long broadcastToOpen;

    public FetchStatusTask(Context ctx, long status_id) {
        this.ctx = ctx;
        this.broadcastToOpen = status_id;

    }

    /**
     * Reads the id as the string extra "status_id" and parses it as an int, which is then widened
     * to long; for example "42" gives 42L. A non-numeric value is logged and leaves the field at
     * its default 0.
     */
    public FetchStatusTask(Context ctx, Bundle extras) {
        this.ctx = ctx;
        if (extras != null) {
            try {
                this.broadcastToOpen = Integer.valueOf(extras.getString("status_id", "0"));
            }catch (NumberFormatException e) {
                Timber.e(e, e.getMessage());
            }
        } else {
            this.broadcastToOpen = 0;
        }

    }


    /**
     * Parses the "status" object of one reply, resolves user names and persists everything. When
     * the reply is null or "result" is not "ok", no status is built, but getProfiles and the four
     * database calls still run with whatever the lists already hold.
     */
    private void doInBackground(JSONObject response) {
        HashMap<String, User> usersMap = new HashMap<>();

        String result = "";
        if (response != null) {
            String message = "";
            // Each of these defaults is what reaches the Status when its key is missing;
            // inviteeStatus stays -1 unless the current user appears in recipient_status.
            int sid = 0, slastActivity = 0, stimeCreated = 0, inviteeStatus = -1, start_time = 0, end_time = 0,
                    muted = 0, imageId = 0;
            double statusLat = 0, statusLong = 0, placeLat = 0, placeLong = 0;
            double distance=0;
            String slocation = "", saddress = "", avatarUrl = "";
            String placePhotoRefId = "";
            String shortUrl = "";
            // Both settings default to enabled (1) and are turned off only by an explicit false in
            // "settings".
            int pushNotifications = 1;
            int autoSavePhotos = 1;
            String image_url = "";
            int userSource = 0;
            int pollVote = 0;


            try {
                // A reply without a "result" key ends up with an empty result, so the whole status
                // block below is skipped.
                result = response.getString("result");
                Timber.d("Response Took: " + (System.currentTimeMillis() - startTime) + "ms");
                Timber.d("Fetch Status result: %s", response.toString());
            } catch (JSONException e) {
                result = "";
            }
            if (result.equals("ok")) {
                JSONObject statusObj = null;
                try {
                    statusObj = response.getJSONObject("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String statusSender = "";
                try {
                    // The status object's "id" is taken as the sender's user id; it stays empty
                    // when absent.
                    statusSender = String.valueOf(statusObj.getInt("id"));              //Get the user_id

                } catch (JSONException e) {

                }
                try {
                    sid = statusObj.getInt("status_id");                                      //Get the status id

                } catch (JSONException e) {
                }
                try {
                    statusObj.getInt("gid");                                      //Get the grp id

                } catch (JSONException e) {

                }
                try {
                    message = statusObj.getString("message");
                } catch (JSONException e) {
                }

                try {
                    stimeCreated = statusObj.getInt("time_created");
                } catch (JSONException e) {
                    stimeCreated = 0;
                }
                try {
                    slastActivity = statusObj.getInt("last_activity");
                } catch (JSONException e) {
                    slastActivity = 0;
                }

                try {
                    statusLat = statusObj.getDouble("latitude");
                } catch (JSONException e) {
                    statusLat = 0;
                }
                try {
                    statusLong = statusObj.getDouble("longitude");
                } catch (JSONException e) {
                    statusLong = 0;
                }
                // The five place fields share one try, so a missing key keeps the fields after it
                // at their defaults while earlier ones keep the values already read; e.g. with
                // "slocation" absent, placeLat and placeLong are set but slocation, saddress and
                // the photo reference stay "".
                try {
                    placeLat = statusObj.getDouble("slatitude");
                    placeLong = statusObj.getDouble("slongitude");
                    slocation = statusObj.getString("slocation");
                    saddress = statusObj.getString("saddress");
                    placePhotoRefId = statusObj.getString("photo_reference_id");
                } catch (JSONException e) {
                }
                try {
                    distance = statusObj.getDouble("distance");                                     //distance
                } catch (JSONException e) {
                }
                try {
                    // When the settings object exists, both flags are reset to 1 before reading.
                    // If the first boolean is missing, both stay 1. If only the second is missing,
                    // the push flag keeps the value already read.
                    JSONObject settings = statusObj.getJSONObject("settings");           //Handle Settings
                    pushNotifications = 1;
                    autoSavePhotos = 1;
                    try {
                        pushNotifications = settings.getBoolean("GUPushNotificationsEnabled") ? 1 : 0;
                        autoSavePhotos = (settings.getBoolean("GUAutoSaveGroupUpImages")) ? 1 : 0;
                    } catch (JSONException e) {
                    }
                } catch (JSONException e) {
                }

                try {
                    start_time = statusObj.getInt("start_time");                                 //Handle start Time

                } catch (JSONException e) {
                }
                try {
                    end_time = statusObj.getInt("end_time");                               //Handle End Time

                } catch (JSONException e) {
                }
                try {
                    imageId = statusObj.getInt("cover_image_id");                               //Handle Image Id
                } catch (JSONException e) {
                }
                try {
                    shortUrl = statusObj.getString("short_url");                                 //Handle short url
                } catch (JSONException e) {
                }
                // The image whose id matches cover_image_id becomes the cover URL. Every other
                // image is added to a comma-joined avatar list only when its "id" is the sender's
                // or belongs to a recipient of this status.
                try {
                    // The user ids in this response's recipient_status, read once for all images.
                    HashSet<String> statusRecipientIds = new HashSet<>();
                    // optJSONObject is used here, so a missing recipient_status leaves the set
                    // empty instead of skipping the image loop.
                    JSONObject statusRecipients = statusObj.optJSONObject("recipient_status");
                    if (statusRecipients != null) {
                        for (Iterator<String> it = statusRecipients.keys(); it.hasNext(); ) {
                            JSONObject r = statusRecipients.optJSONObject(it.next());
                            if (r != null && r.has("id")) {
                                statusRecipientIds.add(r.optString("id"));
                            }
                        }
                    }

                    // A bad entry anywhere in "images" ends the loop, so later images add no
                    // avatar and cannot supply the cover. Example: images 5, 7 and 9 with
                    // cover_image_id 5, where 7 is the sender and 9 matches nobody. The URL of 5
                    // becomes image_url, and avatarUrl is just the URL of 7.
                    JSONArray imageLinks = statusObj.getJSONArray("images");                     //Handle images
                    for (int x = 0; x <= imageLinks.length() - 1; x++) {
                        JSONObject jsonImage = imageLinks.getJSONObject(x);

                        int image_id = jsonImage.getInt("image_id");
                        // If more than one image carries the cover id, the last one read wins;
                        // when cover_image_id is absent, imageId stays 0 and only an image with id
                        // 0 could become the cover.
                        if (image_id != imageId) {
                            String cId = jsonImage.optString("id", "");
                            boolean match = false;
                            // statusInviteResponses is filled only further down, from
                            // recipient_status and contacts. In one call this loop therefore sees
                            // only entries left from earlier calls, so the recipients of this
                            // response are also matched through statusRecipientIds.
                            int len = statusInviteResponses.size();
                            for (int i = 0; i < len; i++) {
                                StatusResponse temp_s = statusInviteResponses.get(i);
                                if (!(temp_s instanceof StatusBroadcastRecipient)) continue;
                                StatusBroadcastRecipient test = (StatusBroadcastRecipient) temp_s;

                                if (test.getStatusId() == sid) {
                                    User testUser = test.getUser();
                                    if (testUser.getUserId().equals(cId)) {
                                        match = true;
                                        break;
                                    }
                                }
                            }//end of for
                            if (!match) {
                                match = statusRecipientIds.contains(cId);
                            }

                            if (!match && !cId.equals(statusSender)) continue;

                            // The first accepted URL is stored alone and each later one is
                            // appended after a comma, giving "a" then "a,b".
                            if (avatarUrl.length() == 0)
                                avatarUrl = jsonImage.getString("image_url");
                            else
                                avatarUrl = avatarUrl + "," + jsonImage.getString("image_url");
                        } else
                            image_url = jsonImage.getString("image_url");
                    }
                } catch (JSONException e) {
                }
                JSONObject recipients = null;
                try {
                    recipients = statusObj.getJSONObject("recipient_status");           //Handle Recipient invites
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (recipients != null) {

                    // Each value under recipient_status becomes one StatusBroadcastRecipient. The
                    // keys themselves are not used; the user id comes from the value's "id".
                    for (Iterator<String> iter = recipients.keys(); iter.hasNext(); ) {
                        JSONObject recipient = null;
                        try {

                            recipient = recipients.getJSONObject(iter.next());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (recipient == null) continue;

                        try {
                            // "id", "status" and "last_updated" are all required: if any is
                            // missing, getString or getInt throws and this recipient is skipped
                            // without being added.
                            String userId = recipient.getString("id");
                            int recipientStatus = recipient.getInt("status");
                            recipient.getInt("last_updated");
                            int otherUserSrc = 0;
                            try {
                                // "src" is optional and defaults to 0 when absent or not a number.
                                otherUserSrc = recipient.getInt("src");
                            } catch (JSONException | NumberFormatException e) {
                                Timber.e(e, e.getMessage());
                            }
                            // The current user's own entry supplies inviteeStatus and userSource
                            // for the Status built below.
                            if (userId.equals(UserUtil.getInstance().mId)) {
                                inviteeStatus = recipientStatus;
                                userSource = otherUserSrc;
                            }


                            User recipientUser = new User(userId);
                            // On a cache hit, the names are copied straight away. On a miss, the
                            // user goes into usersMap for the bulk request. Because the map is
                            // keyed by id, a user met more than once is requested once, and the
                            // map keeps the last User object put for that id.
                            RefreshUsersTask.UserProfile profile = ProfileCache.getInstance().getProfile(userId);
                            if (profile == null) {
                                usersMap.put(userId, recipientUser);
                            } else {
                                recipientUser.setFirstName(profile.getFirstName());
                                recipientUser.setLastName(profile.getLastName());
                                recipientUser.setImageTimestamp(profile.getProfileTs());
                            }

                            // The last argument is 0 for recipients read from recipient_status and
                            // 1 for the contact entries added further down.
                            StatusBroadcastRecipient statusRecipient = new StatusBroadcastRecipient(sid, recipientStatus, recipientUser, 0);
                            statusRecipient.setUserSource(otherUserSrc);
                            statusInviteResponses.add(statusRecipient);

                        } catch (JSONException e) {
                        }
                    }
                }

                JSONArray poll_recipients = null;
                try {
                    poll_recipients = statusObj.getJSONArray("poll_recipients");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (poll_recipients != null) {
                    // Poll entries run after recipient_status, so when the current user is in
                    // both, the "src" of the poll entry is the one that ends up in userSource.
                    for (int index = 0; index < poll_recipients.length(); index++) {
                        JSONObject recipient = null;
                        try {
                            recipient = poll_recipients.getJSONObject(index);
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        if (recipient == null) continue;
                        try {
                            String userId = recipient.getString("id");
                            int vote = recipient.getInt("value");

                            int otherUserSrc = 0;
                            try {
                                otherUserSrc = recipient.getInt("src");
                            } catch (JSONException | NumberFormatException e) {
                                Timber.e(e, e.getMessage());
                            }

                            // The current user's vote is kept even when it is 0, so pollVote
                            // always matches the reply for that user.
                            if (userId.equals(UserUtil.getInstance().mId)) {
                                pollVote = vote;
                                userSource = otherUserSrc;
                            }

                            // Entries with a vote of 0 create no StatusPollRecipient and, on a
                            // cache miss, do not add their user to usersMap.
                            if (vote != 0) {
                                User recipientUser = new User(userId);
                                RefreshUsersTask.UserProfile profile = ProfileCache.getInstance().getProfile(userId);
                                if (profile == null) {
                                    usersMap.put(userId, recipientUser);
                                } else {
                                    recipientUser.setFirstName(profile.getFirstName());
                                    recipientUser.setLastName(profile.getLastName());
                                    recipientUser.setImageTimestamp(profile.getProfileTs());
                                }


                                StatusPollRecipient statusRecipient = new StatusPollRecipient(sid, vote, recipientUser, 0);
                                statusRecipient.setUserSource(otherUserSrc);
                                statusPollResponses.add(statusRecipient);
                            }
                        } catch (JSONException e) {

                        }
                    }
                }

                JSONArray contacts = null;
                try {
                    contacts = statusObj.getJSONArray("contacts");           //Handle via contact
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int len = 0;
                if (contacts != null) len = contacts.length();


                // Contacts are keyed by their "phonehash" and get their names directly from the
                // reply. They never enter usersMap, and as long as "first_name" holds a value they
                // survive the pruning below. Each one is stored with status 0 and the via-contact
                // source.
                for (int i = 0; i < len; i++) {
                    JSONObject temp_user = null;

                    try {
                        temp_user = contacts.getJSONObject(i);
                        String fName = temp_user.getString("first_name");
                        String lName = temp_user.getString("last_name");
                        String phoneno = temp_user.getString("phonehash");
                        int contact_status = 0;

                        User recipientUser = new User(phoneno, fName, lName, 0L);

                        StatusBroadcastRecipient statusRecipient = new StatusBroadcastRecipient(sid, contact_status, recipientUser, 1);
                        statusRecipient.setUserSource(USER_SOURCE.SourceViaContact.getValue());
                        statusInviteResponses.add(statusRecipient);
                    } catch (JSONException e) {

                    }
                }
                try {
                    // Comments sit in an array under "comments" inside an object that is also
                    // named "comments". A malformed comment stops the loop, so comments after it
                    // are lost while those before it are kept. Mentions are always stored as "".
                    JSONObject comments = statusObj.getJSONObject("comments");           //Handle Comments
                    JSONArray commentarray = comments.getJSONArray("comments");
                    for (int i = 0; i < commentarray.length(); ++i) {
                        JSONObject curComment = commentarray.getJSONObject(i);
                        long commentId = curComment.getLong("comment_id");
                        String commentUser = curComment.getString("commenter_id");
                        long timestamp = curComment.getLong("timestamp");
                        String commentText = curComment.getString("comment");
                        String mentions = "";
                        String type = curComment.getString("type");
                        User user = new User(commentUser);

                        RefreshUsersTask.UserProfile profile = ProfileCache.getInstance().getProfile(commentUser);
                        if (profile == null) {
                            usersMap.put(commentUser, user);
                        } else {
                            user.setFirstName(profile.getFirstName());
                            user.setLastName(profile.getLastName());
                            user.setImageTimestamp(profile.getProfileTs());
                        }

                        Comment comment = new Comment(sid, commentId,
                                user,
                                timestamp, commentText, mentions, type, false);
                        commentArrayList.add(comment);
                    }
                } catch (JSONException e) {
                }

                try {
                    // muted stays 0 when the key is missing.
                    if (statusObj.getBoolean("muted"))
                        muted = 1;
                    else
                        muted = 0;
                } catch (JSONException e) {
                }

                boolean isPublic = statusObj.optBoolean("show_in_public", false);

                User sender = new User(statusSender);
                // The sender is put into usersMap even when ProfileCache already knows the user.
                // This way its name always comes from the bulk reply, and the Status is built here
                // with an unnamed sender.
                usersMap.put(statusSender, sender);
                Status statusModel = new Status(sid, message, sender, stimeCreated,
                        slastActivity, inviteeStatus, statusLat, statusLong, placeLat, placeLong, slocation,
                        saddress, placePhotoRefId, imageId, image_url, start_time, end_time,
                        shortUrl, autoSavePhotos, pushNotifications, distance, userSource, muted, pollVote,
                        avatarUrl, isPublic);

                statusList.add(statusModel);
            }
        }

        // Fills the User objects in usersMap in place and removes the ids for which the bulk reply
        // had no first name.
        getProfiles(usersMap);

        // Each pruning pass walks backwards so that remove(i) never shifts an index still to be
        // visited. A nameless entry is swapped for the map's User for that id, or dropped when the
        // id is not in the map. If getProfiles returned early or its request failed, the ids stay
        // in the map without names, and those entries are kept unnamed.
        for (int i = statusList.size() - 1; i >= 0; i--) {
            Status status = statusList.get(i);
            User user = status.getSender();
            if (user.getFirstName() == null) {
                User bulkProfile = usersMap.get(user.getUserId());
                if (bulkProfile != null) {
                    status.setSender(bulkProfile);
                } else {
                    statusList.remove(i);
                }
            }
        }


        for (int i = statusPollResponses.size() - 1; i >= 0; i--) {
            // Only StatusPollRecipient objects are added to this list in this class, which the
            // cast relies on.
            StatusPollRecipient pollResponse = (StatusPollRecipient) statusPollResponses.get(i);
            User user = pollResponse.getUser();
            if (user.getFirstName() == null) {
                // Replacing the user matters because, on a cache miss, only the last User put for
                // an id is in the map; an earlier object for the same id would still have no name.
                User bulkProfile = usersMap.get(user.getUserId());
                if (bulkProfile != null) {
                    pollResponse.setUser(bulkProfile);
                } else {
                    statusPollResponses.remove(i);
                }
            }
        }

        for (int i = statusInviteResponses.size() - 1; i >= 0; i--) {
            // This list receives only StatusBroadcastRecipient objects here, both the
            // recipient_status entries and the contact entries.
            StatusBroadcastRecipient invite = (StatusBroadcastRecipient) statusInviteResponses.get(i);
            User user = invite.getUser();
            if (user.getFirstName() == null) {
                User bulkProfile = usersMap.get(user.getUserId());
                if (bulkProfile != null) {
                    invite.setUser(bulkProfile);
                } else {
                    statusInviteResponses.remove(i);
                }
            }
        }

        for (int i = commentArrayList.size() - 1; i >= 0; i--) {
            Comment comment = commentArrayList.get(i);
            User user = comment.getSender();
            if (user.getFirstName() == null) {
                User bulkProfile = usersMap.get(user.getUserId());
                if (bulkProfile != null) {
                    comment.setSender(bulkProfile);
                } else {
                    commentArrayList.remove(i);
                }
            }
        }


        // Invite and poll recipients are stored through the same contract method; both are tied to
        // the current user's id.
        BroadcastContract.addStatus(statusList);
        InviteRecipientContract.addStatusRecipient(UserUtil.getInstance().mId, statusInviteResponses);
        InviteRecipientContract.addStatusRecipient(UserUtil.getInstance().mId, statusPollResponses);
        CommentsContract.addComments(commentArrayList, 0, false);
    }

    /**
     * Builds one request body from the current user's credentials and the ids in usersMap, each
     * sent as an integer. The request is made on the calling thread, and the reply is read as a
     * stream. An empty map still sends a request with an empty "ids" array.
     */
    public void getProfiles(HashMap<String, User> usersMap) {
        if (ctx == null) return;
        JSONArray useridList = new JSONArray();

        for (String userId : usersMap.keySet()) {
            useridList.put(Integer.valueOf(userId));
        }

        JSONObject authAndIds = new JSONObject();
        try {
            authAndIds.put("id", UserUtil.getInstance().mId);
            authAndIds.put("username", UserUtil.getInstance().mUsername);
            String deviceId = "";
            // The device id is "and|" followed by the platform's ANDROID_ID for this context.
            deviceId = "and|" + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            authAndIds.put("deviceid", deviceId);
            authAndIds.put("exclude_birthday", false);
            authAndIds.put("exclude_distance", false);
            authAndIds.put("ids", useridList);
            Api api = ApiUtil.getApi(ctx);
            long startTime = System.currentTimeMillis();
            try {
                InputStream profileStreams = null;
                try {
                    // toBlocking().first() waits for the single reply; any failure is logged and
                    // leaves profileStreams null, so no profile is applied.
                    Response profileStream = api.getProfileBulk(new TypedJsonString(authAndIds.toString()), UserUtil.getInstance().mToken).toBlocking().first();
                    profileStreams = profileStream.getBody().in();
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                }
                if (profileStreams != null) {
                    Timber.d("Profiles Bulk StatusInbox Took: " + (System.currentTimeMillis() - startTime) + "ms");
                    // JsonReader walks the reply token by token; only the top-level "profiles"
                    // array is read, and every other top-level value is skipped.
                    JsonReader reader = new JsonReader(new InputStreamReader(profileStreams, "UTF-8"));
                    try {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String profileName = reader.nextName();
                            if (profileName.equals("profiles")) {
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    reader.beginObject();
                                    String id = null;
                                    String firstName = null;
                                    String lastName = null;
                                    String birthDay = null;
                                    double distance = 0;
                                    long imageTimestamp = 0;

                                    while (reader.hasNext()) {
                                        String userProperty = reader.nextName();
                                        switch (userProperty) {
                                            case "id":
                                                id = reader.nextString();
                                                break;
                                            case "first_name":
                                                firstName = reader.nextString();
                                                break;
                                            case "last_name":
                                                lastName = reader.nextString();
                                                break;
                                            // Only user_image_ts is read from image_info; its
                                            // other fields are skipped so the reader stays
                                            // aligned.
                                            case "image_info":
                                                reader.beginObject();
                                                while (reader.hasNext()) {
                                                    String imageProperty = reader.nextName();
                                                    switch (imageProperty) {
                                                        case "user_image_ts":
                                                            imageTimestamp = reader.nextLong();
                                                            break;
                                                        default:
                                                            reader.skipValue();
                                                            break;
                                                    }
                                                }
                                                reader.endObject();
                                                break;
                                             case "distance":
                                                distance = reader.nextDouble();
                                                break;
                                            case "birthday":
                                                birthDay = reader.nextString();
                                                break;
                                            default:
                                                reader.skipValue();
                                                break;
                                        }
                                    }
                                    reader.endObject();

                                    // A profile with a first name updates the mapped User and is
                                    // cached for later lookups. A profile without one removes its
                                    // id, so the pruning loops drop every entry for that user.
                                    if (firstName != null) {
                                        User user = usersMap.get(id);
                                        user.setFirstName(firstName);
                                        user.setLastName(lastName);
                                        user.setImageTimestamp(imageTimestamp);
                                        user.setBirthDay(birthDay);
                                        user.setDistance(distance);

                                        RefreshUsersTask.UserProfile profile = new RefreshUsersTask.UserProfile(id, firstName, lastName,
                                                imageTimestamp);

                                        ProfileCache.getInstance().putProfile(id, profile);
                                    } else {
                                        usersMap.remove(id);
                                    }
                                }

                                reader.endArray();

                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } finally {
                        reader.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
        }


    }

    /**
     * Returns a cold Observable: nothing is fetched until it is subscribed. The map step parses
     * and persists before observeOn switches to the main thread, and then a single null is
     * emitted. A reply that is not valid JSON is printed inside map and still completes normally.
     * A failed request reaches doOnError, which shows a toast on the main thread and passes the
     * error on to the subscriber.
     */
    public Observable<Void> execute(final RxActivity activity) {
        Api api = ApiUtil.getApi(activity);
        Observable<Void> profileObs = api.fetchStatus(broadcastToOpen, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response, Void>() {
                    @Override
                    public Void call(Response response) {
                        if (response != null) {
                            try {
                                doInBackground(new JSONObject(ApiUtil.toString(response)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                });

        return profileObs.observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The application context is used for the toast rather than the activity
                        // itself.
                        Toast.makeText(activity.getApplicationContext(), "Your request couldn't be completed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Works like the activity overload but takes any Context, both for the API client and for the
     * error toast, which here asks the user to try again.
     */
    public Observable<Void> execute(final Context context) {

        Api api = ApiUtil.getApi(context);
        Observable<Void> profileObs = api.fetchStatus(broadcastToOpen, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response, Void>() {
                    @Override
                    public Void call(Response response) {
                        if (response != null) {
                            try {
                                doInBackground(new JSONObject(ApiUtil.toString(response)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                });

        return profileObs.observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toast.makeText(context, "Your request couldn't be processed. Please try again", Toast.LENGTH_SHORT).show();
                    }
                });
    }


}
