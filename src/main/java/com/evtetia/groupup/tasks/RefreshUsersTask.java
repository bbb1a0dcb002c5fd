/*
 * Refreshes the stored profiles of the user's matched contacts from the server on a background
 * thread. doInBackground reads every non-null user_id from the contacts table and posts them, with
 * the current user's id, username, token and device id, to the bulk profile API. It then streams
 * the JSON reply, building a UserProfile for each usable entry and collecting the requested id at
 * the same position for each entry that comes back blank or as the current user. Profiles are
 * saved through ContactsContract, and the collected ids are rolled back and contacts rechecked
 * when contacts permission is granted. onPostExecute then starts the matches cache once contacts
 * are loaded.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.JsonReader;

import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ContactUtil;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import timber.log.Timber;

// Class that handles user refresh and contact list changes
public class RefreshUsersTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Supplies the content resolver, API client and permission check; the application context is
     * taken from it for the follow-up contact check and the matches cache.
     */
    Context context;

    public RefreshUsersTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // STEP 1: Retrieve all user ids from the DB
        JSONArray idArray = new JSONArray();
        Cursor cursor = ContactsContract.getGUContactIds();
        // On an empty cursor moveToFirst leaves it past the last row, so the loop never runs and
        // an empty ids array is sent.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String userId = cursor.getString(
                    cursor.getColumnIndex("user_id")
            );
            if (userId != null) {
                // Ids go to the server as numbers, so each stored user_id must parse as an integer
                // or Integer.valueOf throws NumberFormatException.
                idArray.put(Integer.valueOf(userId));
            }
            cursor.moveToNext();
        }
        cursor.close();

        // STEP 2: Run the bulk profile API to refresh profiles
        final String myId = UserUtil.getInstance().mId;

        JSONObject data = new JSONObject();
        try {
            data.put("id", myId);
            data.put("username", UserUtil.getInstance().mUsername);
            // The device id is the platform's ANDROID_ID with "and|" in front.
            data.put("deviceid", "and|" + Settings.Secure.getString(context.getContentResolver(), "android_id"));
            data.put("exclude_birthday", false);
            data.put("exclude_distance", false);
            data.put("ids", idArray);

            Api api = ApiUtil.getApi(context);


            Timber.d("Refresh Bulk Request %s", data);
            // Keyed by user id, so if the reply lists the same id twice only the last profile is
            // saved.
            final HashMap<String,UserProfile> userUpdates = new HashMap<>();

            // Requested ids whose reply entry had no id or the current user's id, to be rolled
            // back below.
            final ArrayList<String> deletedIds = new ArrayList<>();
            InputStream inputStream = null;
            try {
                try {
                    // toBlocking().first() waits on this background thread for the single
                    // response; any failure is logged and leaves inputStream null, so nothing is
                    // parsed and both collections stay empty.
                    Response profileResponse = api.getProfileBulk(
                            new TypedJsonString(data.toString()), UserUtil.getInstance().mToken)
                            .toBlocking().first();
                    inputStream = profileResponse.getBody().in();
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                }
                if (inputStream != null) {
                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                    try {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String nodeName = reader.nextName();
                            if (nodeName.equals("profiles")) {
                                // Get list of profiles
                                reader.beginArray();
                                // Position in the profiles array, used to find the matching
                                // requested id in idArray.
                                int index = 0;
                                while (reader.hasNext()) {
                                    // Reset per entry; an entry without an id keeps the empty
                                    // string and is sent to deletedIds.
                                    String userId = "", firstName = "", lastName = "";
                                    long profileTs = 0;
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String param = reader.nextName();
                                        switch (param) {
                                            case "id":
                                                userId = reader.nextString();
                                                break;
                                            case "first_name":
                                                firstName = reader.nextString();
                                                break;
                                            case "last_name":
                                                lastName = reader.nextString();
                                                break;
                                            case "image_info":
                                                reader.beginObject();
                                                while(reader.hasNext()) {
                                                    String imageParam = reader.nextName();

                                                    switch (imageParam) {
                                                        case "user_image_ts":
                                                            // profileTs stays 0 when image_info or user_image_ts
                                                            // is missing.
                                                            profileTs = reader.nextLong();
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
                                        }
                                    }
                                    reader.endObject();
                                    // For example, if the third profile has no id, idArray's third
                                    // id is added to deletedIds; this relies on the reply listing
                                    // profiles in request order, and getString throws
                                    // JSONException once there are more profiles than requested
                                    // ids, which ends the method before anything is saved.
                                    if (!userId.equals(myId) && !userId.isEmpty()) {
                                        UserProfile user = new UserProfile(
                                                userId, firstName, lastName, profileTs);
                                        userUpdates.put(userId, user);
                                    } else {
                                        deletedIds.add(idArray.getString(index));
                                    }
                                    index++;
                                }
                                reader.endArray();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } finally {
                        // Closing the reader also closes the response stream, even when parsing
                        // throws.
                        reader.close();
                    }
                }
            } catch (IOException e1) {
                // Profiles collected before an IOException are still saved below.
                e1.printStackTrace();
            }

            // Runs even when the request failed, passing an empty list.
            ContactsContract.updateGUContacts(new ArrayList<>(userUpdates.values()));

            if (deletedIds.size() != 0) {
                // Without contacts permission the collected ids are left as they are.
                if (PermissionUtils.Contacts.checkPermissionGranted(context)) {
                    ContactsContract.rollbackGUContact(deletedIds);
                    CheckNewContactsTask.getNewContacs(context.getApplicationContext());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always returns null, so onPostExecute gets a null success and does not use it.
        return null;
    }


    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        // only initialize the matches cache once the contacts are loaded
        if (ContactUtil.getInstance().isContactsLoaded()) {
            MatchesCache.getInstance().init(context.getApplicationContext());
        }
    }

    /**
     * One parsed profile handed to updateGUContacts; profileTs is the image timestamp, 0 when the
     * reply had none.
     */
    public static class UserProfile {
        String userId;
        String firstName;
        String lastName;
        long profileTs;

        public UserProfile(String userId, String firstName, String lastName, long profileTs){
            this.userId = userId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.profileTs = profileTs;
        }

        public String getUserId() {
            return userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public long getProfileTs() {
            return profileTs;
        }
    }
}
