/*
 * Collects the signed-in user's friend ids from the Facebook Graph API and supplies the permission
 * lists used for login. getFBFriends runs a blocking request for me/friends and gathers ids
 * through callbacks that write into local state. It follows at most one further page. The
 * permission getters return lists the server sent once getFBPermissions has filled the two static
 * lists in the background. Before that, or when the server sent none, they return the built-in
 * arrays.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;

import timber.log.Timber;

public class FBUtil  {

    public static final int REQUEST_CODE = 1000;
    private static final String FB_PROMPT = "skip_fb_prompt";
    public static final int REQUEST_FACEBOOK_LOGIN = 1000;
    private static long lookAhead = 4;

    /**
     * Returns an empty list when the user has no stored Facebook id or there is no current access
     * token; otherwise the list holds the ids in the order the responses list them.
     */
    public static ArrayList<String> getFBFriends(Context context) {

        final ArrayList<String> facebookIds = new ArrayList<>();

        UserUtil userUtil = UserUtil.getInstance();

        if (!userUtil.fbId.isEmpty()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                // A one-element array lets the anonymous callback hand the next-page link back to
                // this method, since a captured local variable cannot be reassigned.
                final String[] paginationUrl = new String[1];
                Bundle facebookParams = new Bundle();
                // Asks for up to 1000 friends per page, which is also the count checked below to
                // decide whether to request another page.
                facebookParams.putString("limit", "1000");
                GraphRequest request = new GraphRequest(
                        accessToken,
                        "me/friends",
                        facebookParams,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {

                                if (response != null) {

                                    JSONObject facebookJson = response.getJSONObject();
                                    if (facebookJson == null) {
                                        return;
                                    }
                                    try {
                                        // A response without a paging object or next link throws
                                        // here; the exception is only printed, the link stays
                                        // null, and the ids are still read below.
                                        paginationUrl[0] = facebookJson.getJSONObject("paging").getString("next");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    JSONArray array = facebookJson.optJSONArray("data");
                                    if (array != null) {
                                        int len = array.length();
                                        JSONObject personObj;

                                        for (int i = 0; i < len; i++) {
                                            personObj = array.optJSONObject(i);
                                            if (personObj != null) {
                                                // Entries without an id are skipped rather than
                                                // added as null.
                                                String fbId = personObj.optString("id", null);
                                                if (fbId != null) {
                                                    facebookIds.add(fbId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                );
                // executeAndWait blocks the calling thread until the callback has run, so the ids
                // and the link are filled when it returns; callers must not invoke this on the UI
                // thread.
                request.executeAndWait();

                // A further page is requested only when the first came back exactly full and has a
                // next link, and only once.
                if (paginationUrl[0] != null && facebookIds.size() == 1000) {
                    // The Graph host prefix is cut off so the rest of the link can be passed as a
                    // path to newGraphPathRequest.
                    String nextUrl = paginationUrl[0].replace("https://graph.facebook.com/", "");
                    if (nextUrl != null) {
                        GraphRequest.newGraphPathRequest(accessToken, nextUrl, new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {

                                if (response != null) {

                                    JSONObject facebookJson = response.getJSONObject();
                                    if (facebookJson == null) {
                                        return;
                                    }

                                    JSONArray array = facebookJson.optJSONArray("data");
                                    if (array != null) {
                                        int len = array.length();
                                        JSONObject personObj;

                                        for (int i = 0; i < len; i++) {
                                            personObj = array.optJSONObject(i);
                                            if (personObj != null) {
                                                String fbId = personObj.optString("id", null);
                                                if (fbId != null) {
                                                    facebookIds.add(fbId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        })
                        .executeAndWait();
                    }
                }

                Timber.d("FB FRIENDS API: %s", request.getVersion());
            }
        }


        return facebookIds;
    }

    /**
     * Defaults used until the server supplies its own lists.
     */
    static String readPermissions[] = new String[] {
            "public_profile", "user_about_me", "user_relationships", "user_birthday", "public_profile", "email", "user_friends"};
    static String writePermissions[] = new String[] {
            "publish_actions"};

    /**
     * Filled only by getFBPermissions; while empty, the matching getter falls back to the static
     * defaults.
     */
    private static ArrayList<String> serverReadPermissions = new ArrayList<>();
    private static ArrayList<String> serverWritePermissions = new ArrayList<>();

    public static String[] getReadPermissions() {
        // The server list is copied into a new array, but the fallback returns the static array
        // itself.
        return  serverReadPermissions.size() != 0 ? serverReadPermissions.toArray(new String[serverReadPermissions.size()]) : readPermissions;
    }

    public static String[] getWritePermissions() {
        return  serverWritePermissions.size() != 0 ? serverWritePermissions.toArray(new String[serverWritePermissions.size()]) : writePermissions;
    }

    public static void initiatePermissions(Context context) {

        getFBPermissions(context);
    }

    /**
     * Sends the request and returns at once; the lists change only when onNext parses a response,
     * so getters called earlier see the defaults.
     */
    public static void getFBPermissions(Context appContext) {

        Api api = ApiUtil.getApi(appContext);

        api.getFBPermissions()
                .subscribe(new Subscriber<Response>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        Timber.d(error, error.getMessage());
                    }

                    @Override
                    public void onNext(Response retroResponse) {

                        if (retroResponse != null) {

                            String stringResponse = ApiUtil.toString(retroResponse);

                            try {
                                JSONObject response = new JSONObject(stringResponse);
                                Timber.d("FB PERMISSIONS: %s", response.toString());

                                // Expects a body shaped like {"perms": {"readPerms": [...],
                                // "writePerms": [...]}}; either array may be absent, and malformed
                                // JSON is ignored, leaving earlier values.
                                if (response.has("perms")) {
                                    JSONObject perms = response.getJSONObject("perms");
                                    if (perms.has("readPerms")) {
                                        JSONArray readPerms = perms.getJSONArray("readPerms");

                                        if (readPerms != null) {
                                            for (int i = 0; i < readPerms.length(); i++) {
                                                // Entries are appended, not replaced, so each
                                                // successful response adds to what earlier calls
                                                // stored.
                                                serverReadPermissions.add(readPerms.get(i).toString());
                                            }
                                        }
                                    }

                                    if (perms.has("writePerms")) {
                                        JSONArray writePerms = perms.getJSONArray("writePerms");

                                        if (writePerms != null) {
                                            for (int i = 0; i < writePerms.length(); i++) {
                                                serverWritePermissions.add(writePerms.get(i).toString());
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
    }

}
