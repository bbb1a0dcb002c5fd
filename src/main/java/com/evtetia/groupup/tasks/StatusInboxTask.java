/*
 * Fetches the signed-in user's status inbox from the API, parses it into statuses, invite
 * recipients, poll recipients and comments, fills in missing user names, and writes the results to
 * the local database contracts. execute() starts the request on the io scheduler and hands the
 * response stream to doInBackground. doInBackground streams the JSON through readStatusInbox,
 * readStatusesArray and readStatus, which append to the instance lists and collect users with no
 * cached profile into a shared map. getProfiles then bulk-fetches those profiles, the lists are
 * swept to swap in or drop unnamed users, and only then are the four lists saved.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.provider.Settings;
import android.util.JsonReader;
import android.util.JsonToken;

import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.db.contracts.PollRecipientsContract;
import com.evtetia.groupup.models.Comment;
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
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * One instance holds the parse state for one inbox fetch: the four lists below are appended to
 * while parsing and are not cleared anywhere in this class, so every run on the same instance
 * keeps adding to them.
 */
public class StatusInboxTask{

    /**
     * Held weakly so a pending task does not keep the Context alive; getProfiles checks for a
     * collected Context and skips the profile request when it is gone.
     */
    WeakReference<Context> ctx;
    long startTime;
    private String broadcastToOpen = "0";
    public static class SuccessPostExecuteEvent{

    }
    public static class ErrorPostExecuteEvent{

    }
    String mId;
    String mUsername;
    String mToken;
    String url;
    private String msg = "";
    String mDeviceId;
    String act;
    /**
     * Filled in JSON order by readStatus. statusInviteResponses is also read during parsing to
     * filter images, so recipients already parsed affect what later "images" entries keep.
     */
    ArrayList<Status> statusList = new ArrayList<>();
    ArrayList<StatusBroadcastRecipient> statusInviteResponses = new ArrayList<>();
    ArrayList<StatusPollRecipient> statusPollResponses = new ArrayList<>();
    ArrayList<Comment> commentArrayList = new ArrayList<>();



    /**
     * Copies the id, username and token from the UserUtil singleton; if no user id is set there,
     * these fields and url all stay null.
     */
    public StatusInboxTask(Context context, String mAct) {
        ctx = new WeakReference<>(context);
        act = mAct;
        UserUtil mUserUtil = UserUtil.getInstance();
        if (mUserUtil.mId != null) {
            mId = mUserUtil.mId;
            mUsername = mUserUtil.mUsername;
            mToken = mUserUtil.mToken;

            // The username starts raw and is replaced by its URL-encoded form only when encoding
            // succeeds; UTF-8 is always supported on the platform, so the catch below is not
            // expected to run.
            String encUsername = mUsername;
            String encDeviceId = "";
            if (ctx.get() != null) {
                try {
                    encUsername = URLEncoder.encode(encUsername, "UTF-8");
                    // The device id is the literal "and", the URL-encoded "|" separator and the
                    // Android ID, so the pipe is safe inside a query string.
                    encDeviceId = "and" + URLEncoder.encode("|", "UTF-8") + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (UnsupportedEncodingException e) {
                    // Do nothing
                }
            }
            // Query string built from the encoded values, e.g. id 42 and user "a b" give
            // "?id=42&username=a+b&deviceid=and%7C" followed by the Android ID.
            url = "?id=" + mId + "&username=" + encUsername + "&deviceid=" + encDeviceId;
        }
    }

    /**
     * Same setup as the two-argument constructor, and also stores the alert message and the
     * broadcast id; broadcastToOpen defaults to "0" when the other constructor is used.
     */
    public StatusInboxTask(Context context, String mAct, String mBroadcastToOpen, String alertMsg) {
        ctx = new WeakReference<>(context);
        act = mAct;
        msg = alertMsg;
        broadcastToOpen = mBroadcastToOpen;
        UserUtil mUserUtil = UserUtil.getInstance();
        if (mUserUtil.mId != null) {
            mId = mUserUtil.mId;
            mUsername = mUserUtil.mUsername;
            mToken = mUserUtil.mToken;

            String encUsername = mUsername;
            String encDeviceId = "";
            if (ctx.get() != null) {
                try {
                    encUsername = URLEncoder.encode(encUsername, "UTF-8");
                    encDeviceId = "and" + URLEncoder.encode("|", "UTF-8") + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (UnsupportedEncodingException e) {
                    // Do nothing
                }
            }
            url = "?id=" + mId + "&username=" + encUsername + "&deviceid=" + encDeviceId;
        }
    }


    /**
     * Parses the whole inbox response, resolves missing user names, then saves everything. Returns
     * true only when the top-level object carried a "result" string. A null stream skips parsing
     * but still runs the save steps with whatever the lists already hold.
     */
    private boolean doInBackground(InputStream inputStream) {

        JsonReader jsonReader;
        String result = null;
        HashMap<String, User> userMap = new HashMap<>();
        // An IOException anywhere in the parse is printed and swallowed, so the entries parsed
        // before the failure are still resolved and saved below.
        if(inputStream != null){
            try {

                // Create a JsonReader
                jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    // Only "result" and "status_inbox" are read at the top level; any other key is
                    // skipped whole so the reader stays aligned with the stream.
                    jsonReader.beginObject(); // throws IOException
                    while (jsonReader.hasNext()) {
                        String key = jsonReader.nextName();
                        switch (key) {
                            case "result":
                                result = jsonReader.nextString();
                                break;
                            case "status_inbox":
                                readStatusInbox(jsonReader, userMap);
                                break;

                            default:
                                jsonReader.skipValue();
                                break;
                        }
                    }
                    jsonReader.endObject(); // throws IOException
                } finally {
                    jsonReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Timber.d("Response Took: " + (System.currentTimeMillis() - startTime) + "ms");
        // userMap holds only users that were not in ProfileCache while parsing, so the network
        // request is made only when at least one name is missing.
        if(userMap.size() != 0){
            getProfiles(userMap);
        }
        // Walks backwards so removing index i never shifts an entry that has not been visited yet;
        // for a list of three, removing index 2 and then index 0 leaves the indexes still valid.
        for(int i = statusList.size() - 1; i >= 0; i--){
            Status status = statusList.get(i);
            User sender = status.getSender();
            // A sender with no first name is replaced by the map's User for the same id. Because
            // userMap.put keeps only the last User object per id, an earlier duplicate object is
            // never named by getProfiles, and this swap gives it the named one. If getProfiles
            // dropped the id from the map (profile came back without a first name), the status is
            // removed.
            if(sender.getFirstName() == null){
                User userProfile = userMap.get(sender.getUserId());
                if(userProfile != null){
                    status.setSender(userProfile);
                }else{
                    statusList.remove(i);
                }
            }
        }

        // The same resolve-or-drop sweep for poll recipients. When no profile request ran, for
        // example because the Context was gone, map entries are still present but unnamed, so
        // recipients are kept with no name.
        for(int i = statusPollResponses.size() - 1; i >= 0; i--) {
            StatusPollRecipient mStatusPollRecipient = statusPollResponses.get(i);
            User recipientUser = mStatusPollRecipient.getUser();
            if(recipientUser.getFirstName() == null){
                User userProfile = userMap.get(recipientUser.getUserId());
                if(userProfile != null){
                    mStatusPollRecipient.setUser(userProfile);
                }else{
                    statusPollResponses.remove(i);
                }
            }

        }

        // The same sweep for invite recipients. Contact entries are built with an empty string,
        // not null, as first name, so they are never looked up or dropped here.
        for(int i = statusInviteResponses.size() - 1; i >= 0; i--) {
            StatusBroadcastRecipient mStatusInviteResponse = statusInviteResponses.get(i);
            User recipientUser = mStatusInviteResponse.getUser();
            if(recipientUser.getFirstName() == null){
                User userProfile = userMap.get(recipientUser.getUserId());
                if(userProfile != null){
                    mStatusInviteResponse.setUser(userProfile);
                }else{
                    statusInviteResponses.remove(i);
                }
            }


        }


        // The same sweep for comments, keyed by commenter id.
        for(int i = commentArrayList.size() - 1; i >= 0; i--) {
            Comment mComment = commentArrayList.get(i);
            User sender = mComment.getSender();
            if(sender.getFirstName() == null){
                User userProfile = userMap.get(sender.getUserId());
                if(userProfile != null){
                    mComment.setSender(userProfile);
                }else{
                    commentArrayList.remove(i);
                }
            }
        }

        // Saving happens only after all four sweeps, so entries whose users could not be resolved
        // never reach the database.
        BroadcastContract.addStatusInbox(statusList);
        InviteRecipientContract.addStatusInviteRecipientInbox(statusInviteResponses);
        PollRecipientsContract.addStatusPollRecipientInbox(this.mId, statusPollResponses);
        CommentsContract.addComments(commentArrayList, 0, false);

        // The caller in execute does not read this value.
        return (result != null);

    }

    /**
     * Reads the "status_inbox" object; only its "statuses" member is parsed and any other member
     * is skipped.
     */
    private void readStatusInbox(JsonReader reader, HashMap<String, User> userMap) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("statuses")) {
                readStatusesArray(reader, userMap);

            }
            else {
                reader.skipValue();
            }
        }

        reader.endObject();
    }

    /**
     * Each array element is one status object handed to readStatus, which appends to the instance
     * lists.
     */
    private void readStatusesArray(JsonReader reader, HashMap<String, User> userMap) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            readStatus(reader, userMap);
        }
        reader.endArray();
    }

    /**
     * Reads one status object into locals, records its recipients, images and comments as they
     * appear, and builds the Status only after the closing brace, when every field has been seen.
     * Any field left out of the JSON keeps the default set just below.
     */
    private void readStatus(JsonReader reader, HashMap<String, User> userMap) throws IOException {

        String id = "";
        long statusId = 0;
        String message = "";
        int timeCreated = 0;
        int timeUpdated = 0;
        // Stays -1 unless an entry in "recipient_status" or "contacts" matches the signed-in user.
        int status = -1;
        double latitude = 0;
        double longitude = 0;
        double slatitude = 0;
        double slongitude = 0;
        String slocation = "";
        String saddress = "";
        String photoReferenceId = "";
        double distance = 0;
        // Both settings flags default to 1 and drop to 0 only when the server sends an explicit
        // false; an absent key leaves them at 1.
        int saveToLocalEnabled = 1;
        int isPushNotificationEnabled = 1;
        int startTime = 0;
        int endTime = 0;
        int userSource = 0;
        int mPollValue = 0;
        int muted = 0;
        String shortUrl = "";
        int coverImgId = 0;
        String coverImg = "";
        StringBuilder allImages = new StringBuilder();
        boolean isPublic = false;
        // Every scalar case checks for a JSON null first and skips it, leaving the default,
        // because nextString or nextInt would throw on a null token.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "id":
                    if(reader.peek() != JsonToken.NULL) {
                        id = reader.nextString();
                    }
                    else{
                        reader.skipValue();
                    }
                    break;
                case "status_id":
                    if(reader.peek() != JsonToken.NULL) {
                        statusId = reader.nextInt();
                    }
                    else{
                        reader.skipValue();
                    }
                    break;
                case "message":if(reader.peek() != JsonToken.NULL) {
                    message = reader.nextString();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "time_created":if(reader.peek() != JsonToken.NULL) {
                    timeCreated = reader.nextInt();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "last_activity":if(reader.peek() != JsonToken.NULL) {
                    timeUpdated = reader.nextInt();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "latitude":if(reader.peek() != JsonToken.NULL) {
                    latitude = reader.nextDouble();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "longitude":if(reader.peek() != JsonToken.NULL) {
                    longitude = reader.nextDouble();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "slatitude":if(reader.peek() != JsonToken.NULL) {
                    slatitude = reader.nextDouble();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "slongitude":if(reader.peek() != JsonToken.NULL) {
                    slongitude = reader.nextDouble();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "slocation":if(reader.peek() != JsonToken.NULL) {
                    slocation = reader.nextString();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "saddress":if(reader.peek() != JsonToken.NULL) {
                    saddress = reader.nextString();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "photo_reference_id":if(reader.peek() != JsonToken.NULL) {
                    photoReferenceId = reader.nextString();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "distance":if(reader.peek() != JsonToken.NULL) {
                    distance = reader.nextDouble();
                }
                else{
                    reader.skipValue();
                }
                    break;
                // Only the two named booleans are read from the settings object; other settings
                // keys are skipped.
                case "settings":
                    reader.beginObject();
                    while(reader.hasNext()){
                        String settingsName = reader.nextName();

                        if(settingsName.equals("GUPushNotificationsEnabled")){
                            if(!reader.nextBoolean()){
                                isPushNotificationEnabled = 0;
                            }
                        }else if(settingsName.equals("GUAutoSaveGroupUpImages")){
                            if(!reader.nextBoolean()){
                                saveToLocalEnabled = 0;
                            }
                        }
                        else{
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    break;
                case "start_time":if(reader.peek() != JsonToken.NULL) {
                    startTime = reader.nextInt();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "end_time":if(reader.peek() != JsonToken.NULL) {
                    endTime = reader.nextInt();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "cover_image_id":if(reader.peek() != JsonToken.NULL) {
                    coverImgId = reader.nextInt();
                }
                else{
                    reader.skipValue();
                }
                    break;
                case "short_url":if(reader.peek() != JsonToken.NULL) {
                    shortUrl = reader.nextString();
                }
                else{
                    reader.skipValue();
                }
                    break;

                // Builds coverImg and a comma-joined allImages string. Within each image object
                // "id" and "image_id" must come before "image_url", since the check uses the
                // values read so far.
                case "images":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String senderId = "";
                        int imageId = 0;
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String imgEntry = reader.nextName();
                            switch (imgEntry) {
                                case "id":
                                    senderId = reader.nextString();
                                    break;
                                case "image_id":
                                    imageId = reader.nextInt();
                                    break;
                                case "image_url":
                                    // An image whose id equals cover_image_id becomes the cover
                                    // whoever uploaded it; e.g. with cover_image_id 7, image_id 7
                                    // sets coverImg and is not added to allImages.
                                    if (imageId == coverImgId) {
                                        coverImg = reader.nextString();
                                    } else {
                                        // Only keep images uploaded by the status sender or an invited recipient
                                        boolean found = false;
                                        // Looks for an invite recipient of this same status whose
                                        // user id matches the uploader. Only recipients already
                                        // parsed count, so this depends on "recipient_status" or
                                        // "contacts" and on "status_id" appearing before "images".
                                        int size = statusInviteResponses.size();
                                        for (int i = 0; i < size; i++){
                                            StatusBroadcastRecipient recipient = statusInviteResponses.get(i);
                                            if (recipient.getStatusId() == statusId && recipient.getUser().getUserId().equals(senderId)){
                                                found = true;
                                                break;
                                            }

                                        }
                                        // An image from neither a matching recipient nor the
                                        // status sender is skipped. Skipping keeps the reader
                                        // positioned on the next name; the break leaves only the
                                        // inner switch.
                                        if (!found && !senderId.equals(id)){
                                            reader.skipValue();
                                            break;
                                        }
                                        // Joins kept URLs with commas and no leading comma, e.g.
                                        // "u1" then "u1,u2".
                                        if(allImages.length() == 0){
                                            allImages.append(reader.nextString());
                                        }else{
                                            allImages.append(",").append(reader.nextString());
                                        }
                                    }
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                    break;

                // Each poll recipient becomes a StatusPollRecipient for this status. statusId must
                // already be read, or the entry is stored with 0.
                case "poll_recipients":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String recipientId = "";
                        int heartValue = 0;
                        int responseSource = 0;
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String pollRecipientEntry = reader.nextName();
                            switch (pollRecipientEntry) {
                                case "id":if(reader.peek() != JsonToken.NULL) {
                                    recipientId = reader.nextString();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                case "value":if(reader.peek() != JsonToken.NULL) {
                                    heartValue = reader.nextInt();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                case "src":
                                    // Only a numeric "src" is read; any other token, including
                                    // null, is skipped. A number that does not fit an int throws
                                    // NumberFormatException, which is logged, and responseSource
                                    // stays 0.
                                    if(reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.NUMBER) {

                                        try {
                                            responseSource = reader.nextInt();
                                        } catch (NumberFormatException e) {
                                            Timber.e(e, e.getMessage());
                                        }
                                    }
                                else{
                                    reader.skipValue();
                                }

                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        // The signed-in user's own poll entry supplies the status's poll value and
                        // user source.
                        if (recipientId.equals(mId)){
                            mPollValue = heartValue;
                            userSource = responseSource;
                        }
                        // A cached profile fills the name right away; otherwise the bare User is
                        // queued in userMap for the bulk profile request. The same object is
                        // shared with the recipient, so a later name update reaches it.
                        User user = new User(recipientId);
                        RefreshUsersTask.UserProfile userProfile = ProfileCache.getInstance().getProfile(recipientId);
                        if(userProfile == null) {
                            userMap.put(recipientId, user);
                        }
                        else{
                            user.setFirstName(userProfile.getFirstName());
                            user.setLastName(userProfile.getLastName());
                            user.setImageTimestamp(userProfile.getProfileTs());
                        }
                        // The final 0 is passed for id-based poll recipients.
                        StatusPollRecipient mStatusPollRecipient = new StatusPollRecipient(statusId, heartValue, user, 0);
                        mStatusPollRecipient.setUserSource(responseSource);
                        this.statusPollResponses.add(mStatusPollRecipient);
                    }
                    reader.endArray();
                    break;

                // An object whose member names are ignored; each value is one recipient's response
                // object.
                case "recipient_status":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // The key is read and discarded; the recipient's identity comes from the
                        // inner "id" field.
                        reader.nextName();
                        String recipientId = "";
                        int recipientStatus = 0;
                        long lastUpdate = 0;
                        int responseSource = 0;
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String entry = reader.nextName();
                            switch (entry) {
                                case "id":if(reader.peek() != JsonToken.NULL) {
                                    recipientId = reader.nextString();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                case "status":if(reader.peek() != JsonToken.NULL) {
                                    recipientStatus = reader.nextInt();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                case "last_updated":if(reader.peek() != JsonToken.NULL) {
                                    lastUpdate = reader.nextInt();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                case "src":
                                    // Same src handling as in poll_recipients: numeric values are
                                    // read, others are skipped.
                                    if(reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.NUMBER) {
                                        try {
                                            responseSource = reader.nextInt();
                                        } catch (NumberFormatException e) {
                                            Timber.e(e, e.getMessage());
                                        }
                                    }
                                    else{
                                        reader.skipValue();
                                    }
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        // The signed-in user's own response becomes this status's status value and
                        // user source.
                        if (recipientId.equals(mId)){
                            status = recipientStatus;
                            userSource = responseSource;
                        }
                        User user = new User(recipientId);
                        RefreshUsersTask.UserProfile userProfile = ProfileCache.getInstance().getProfile(recipientId);
                        if(userProfile == null) {
                            userMap.put(recipientId, user);
                        }
                        else{
                            user.setFirstName(userProfile.getFirstName());
                            user.setLastName(userProfile.getLastName());
                            user.setImageTimestamp(userProfile.getProfileTs());
                        }
                        StatusBroadcastRecipient mStatusInviteRecipient = new StatusBroadcastRecipient(statusId, recipientStatus, user, 0);
                        mStatusInviteRecipient.setUserSource(responseSource);
                        statusInviteResponses.add(mStatusInviteRecipient);
                    }
                    reader.endObject();
                    break;

                case "muted":
                    if(reader.nextBoolean()){
                        muted = 1;
                    }else{
                        muted = 0;
                    }
                    break;

                // Contact recipients carry their names inline and are keyed by phone hash; they
                // are never added to userMap.
                case "contacts":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String fName = "";
                        String lName = "";
                        String phoneHash = "";
                        int recipientStatus = 0;
                        int responseSource = 0;
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String entry = reader.nextName();
                            switch (entry) {
                                case "phonehash":if(reader.peek() != JsonToken.NULL) {
                                    phoneHash = reader.nextString();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                case "status":if(reader.peek() != JsonToken.NULL) {
                                    recipientStatus = reader.nextInt();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                case "first_name":if(reader.peek() != JsonToken.NULL) {
                                    fName = reader.nextString();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                case "last_name":if(reader.peek() != JsonToken.NULL) {
                                    lName = reader.nextString();
                                }
                                else{
                                    reader.skipValue();
                                }
                                    break;
                                // Any numeric src is replaced by the SourceViaContact value and
                                // its actual number is skipped; non-numeric tokens are also
                                // skipped, leaving 0.
                                case "src":
                                    if(reader.peek() != JsonToken.NULL && reader.peek() == JsonToken.NUMBER) {
                                        responseSource = USER_SOURCE.SourceViaContact.getValue();
                                        reader.skipValue();
                                    }
                                    else{
                                        reader.skipValue();
                                    }
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        // The phone hash is compared with the signed-in user's id, so a match sets
                        // the status and source as in recipient_status.
                        if (phoneHash.equals(mId)){
                            status = recipientStatus;
                            userSource = responseSource;
                        }
                        // Names default to empty strings, so these users never match the
                        // null-first-name check in doInBackground.
                        User user = new User(phoneHash, fName, lName, 0);
                        // Contact entries are stored with flag 1, where id-based recipients use 0.
                        StatusBroadcastRecipient mStatusInviteRecipient = new StatusBroadcastRecipient(statusId, recipientStatus, user, 1);
                        mStatusInviteRecipient.setUserSource(responseSource);
                        statusInviteResponses.add(mStatusInviteRecipient);
                    }
                    reader.endArray();
                    break;

                // A nested object whose "comments" member is the array of comments; other members
                // are skipped.
                case "comments":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        switch (reader.nextName()) {
                            case "comments":
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    long commentId = 0;
                                    String commenterId = null;
                                    long timestamp = 0;
                                    String comment = null;
                                    // mention is always the empty string; the other comment fields
                                    // stay null or 0 when absent.
                                    String mention = "";
                                    String type = null;
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String entry = reader.nextName();
                                        switch (entry) {
                                            case "comment_id":
                                                commentId = reader.nextLong();
                                                break;
                                            case "commenter_id":
                                                commenterId = reader.nextString();
                                                break;
                                            case "timestamp":
                                                timestamp = reader.nextLong();
                                                break;
                                            case "type":
                                                type = reader.nextString();
                                                break;
                                            case "comment":
                                                comment = reader.nextString();
                                                break;
                                            default:
                                                reader.skipValue();
                                                break;
                                        }
                                    }
                                    reader.endObject();
                                    // Commenters go through the same cache-or-queue step as
                                    // recipients.
                                    User user = new User(commenterId);
                                    RefreshUsersTask.UserProfile userProfile = ProfileCache.getInstance().getProfile(commenterId);
                                    if (userProfile == null) {
                                        userMap.put(commenterId, user);
                                    } else {
                                        user.setFirstName(userProfile.getFirstName());
                                        user.setLastName(userProfile.getLastName());
                                        user.setImageTimestamp(userProfile.getProfileTs());
                                    }
                                    Comment cc = new Comment(statusId, commentId, user, timestamp, comment, mention, type, false);
                                    commentArrayList.add(cc);
                                }
                                reader.endArray();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    break;

                // The last status field read in this switch; any other key is skipped.
                case "show_in_public":
                    isPublic = reader.nextBoolean();
                    break;

                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // The sender is resolved only after the object closes, so "id" may appear anywhere in it.
        // A cache hit fills the name; a miss queues the sender for getProfiles.
        User sender = new User(id);
        RefreshUsersTask.UserProfile userProfile = ProfileCache.getInstance().getProfile(id);
        if(userProfile == null) {
            userMap.put(id, sender);
        }
        else{
            sender.setFirstName(userProfile.getFirstName());
            sender.setLastName(userProfile.getLastName());
            sender.setImageTimestamp(userProfile.getProfileTs());
        }

        // status and mPollValue carry the signed-in user's own answers found above, and allImages
        // is the comma-joined list, empty when no image was kept.
        Status ss = new Status(statusId, message, sender, timeCreated, timeUpdated, status, latitude, longitude, slatitude, slongitude, slocation, saddress, photoReferenceId, coverImgId, coverImg,startTime, endTime, shortUrl, saveToLocalEnabled, isPushNotificationEnabled, distance, userSource, muted, mPollValue, allImages.toString(), isPublic);
        this.statusList.add(ss);
    }

    /**
     * Bulk-fetches the profiles of every queued user and writes names into the same User objects
     * held in the map, so objects shared with parsed entries are updated in place. Runs a blocking
     * request and returns only when the response has been read.
     */
    public void getProfiles(HashMap<String, User> userMap) {
        Context mCtx = ctx.get();
        // Without a live Context no API client or Android ID can be got, so the map is left
        // untouched and doInBackground keeps entries unnamed.
        if(mCtx == null){
            return;
        }
        JSONArray profileIds = new JSONArray();
        // Every key must parse as an int; Integer.valueOf throws NumberFormatException on any
        // other string, and that is not caught in this method.
        for(String id: userMap.keySet()) {
            profileIds.put(Integer.valueOf(id));
        }
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("id", mId);
            requestObject.put("username", UserUtil.getInstance().mUsername);
            // The "|" is written raw here because this value goes into a JSON body, not a query
            // string.
            requestObject.put("deviceid", "and|" + Settings.Secure.getString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID));
            requestObject.put("exclude_birthday", false);
            requestObject.put("exclude_distance", false);
            requestObject.put("ids", profileIds);



            Api api = ApiUtil.getApi(mCtx);
            long startTime = System.currentTimeMillis();

            try {
                InputStream recvdInputStream = null;
                try {
                    // toBlocking().first() waits on the calling thread for the single response;
                    // any failure is logged and leaves the stream null, so no profiles are
                    // applied.
                    Response mProfiles = api.getProfileBulk(new TypedJsonString(requestObject.toString()), mToken).toBlocking().first();
                    recvdInputStream = mProfiles.getBody().in();
                } catch (Exception e) {
                    // request failed, log and continue without profiles
                    Timber.e(e, e.getMessage());
                }
                // The local startTime shadows the field and times only this request.
                if (recvdInputStream != null) {
                    Timber.d("Profiles Bulk StatusInbox Took: " + (System.currentTimeMillis() - startTime) + "ms");
                    JsonReader reader = new JsonReader(new InputStreamReader(recvdInputStream, "UTF-8"));
                    try {
                        reader.beginObject(); // throws IOException
                        while (reader.hasNext()) {
                            String nn = reader.nextName();
                            if(nn.equals("profiles")) {
                                reader.beginArray();
                                while(reader.hasNext()) {
                                    reader.beginObject();
                                    String id = null;
                                    String firstName = null;
                                    String lastName = null;
                                    double distance = 0;
                                    long pTimeStamp = 0;
                                    String birthDay = null;
                                    while (reader.hasNext()) {
                                        String name = reader.nextName();
                                        switch (name) {
                                            case "id":
                                                id = reader.nextString();
                                                break;
                                            case "first_name":
                                                firstName = reader.nextString();
                                                break;
                                            case "last_name":
                                                lastName = reader.nextString();
                                                break;
                                            case "distance":
                                                distance = reader.nextDouble();
                                                break;
                                            case "birthday":
                                                birthDay  = reader.nextString();
                                                break;
                                            case "image_info":
                                                reader.beginObject();
                                                while (reader.hasNext()) {
                                                    String key =  reader.nextName();
                                                    switch (key) {
                                                        case "user_image_ts":
                                                            pTimeStamp = reader.nextLong();
                                                            break;
                                                        default:
                                                            reader.skipValue();
                                                            break;
                                                    }
                                                }
                                                reader.endObject();
                                                break;
                                            default:
                                                reader.skipValue();
                                                break;
                                        }
                                    }
                                    reader.endObject();
                                    // A profile with a first name updates the map's User and is
                                    // cached for later parses, e.g. id "5" with first name "Ana"
                                    // is named and stored in ProfileCache.
                                    if (firstName != null) {
                                        User user = userMap.get(id);
                                        user.setFirstName(firstName);
                                        user.setLastName(lastName);
                                        user.setImageTimestamp(pTimeStamp);
                                        user.setBirthDay(birthDay);
                                        user.setDistance(distance);

                                        RefreshUsersTask.UserProfile userProfile =
                                                new RefreshUsersTask.UserProfile(id, firstName, lastName, pTimeStamp);
                                        ProfileCache.getInstance().putProfile(id, userProfile);
                                    } else {
                                        // Dropping the id makes the sweeps in doInBackground
                                        // remove every entry still holding that unnamed user.
                                        userMap.remove(id);
                                    }

                                }
                                reader.endArray();
                            }else{
                                reader.skipValue();
                            }
                        }
                        reader.endObject(); // throws IOException
                    } finally {
                        reader.close();
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            // A JSONException while building the request ends the method with no request sent.
            return;
        }
    }

    /**
     * Returns a cold Observable: nothing is fetched until it is subscribed. The request and all
     * parsing, profile lookup and saving run inside map on the io scheduler, and the single
     * emitted item is null.
     */
    public Observable<Void> execute(final Context context) {
        Api api = ApiUtil.getApi(context);
        // The auth map and token come from the UserUtil singleton at the time execute is called.
        return api.fetchStatusInbox(UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Response, Void>() {
                    public Void call(Response response) {
                        try {
                            InputStream inputStream = response.getBody().in();
                            // doInBackground's true or false result is not passed on; an
                            // IOException opening the body is printed, and null is still emitted.
                            doInBackground(inputStream);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });

    }
}
