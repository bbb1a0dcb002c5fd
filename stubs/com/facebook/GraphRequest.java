/*
 * Stand-in for the Facebook SDK's GraphRequest (Graph API servers can't be reached). It is not a
 * fake server: it answers from a small local profile for the logged-in user (the user id of the
 * current AccessToken): "me" and "<that id>" give the profile fields asked for in "fields",
 * "me/picture" a picture URL, "me/friends" an empty friend list. Anything else, or no token, is
 * answered with no JSON.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static final String VERSION = "v2.5";

    private static final String[][] PROFILE = {
            {"first_name", "Alex"},
            {"last_name", "Doe"},
            {"email", "alex.doe@example.com"},
            {"gender", "male"},
            {"birthday", "07/04/1990"},
    };

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored, so every path is answered as a read.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * Answers on the calling thread, callback included.
     */
    public GraphResponse executeAndWait() {
        GraphResponse response = new GraphResponse(answer());
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /**
     * Answers later on the main looper.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }

    private JSONObject answer() {
        // With no token, the response gets a null JSON object instead of the error response the
        // Graph API returns.
        if (accessToken == null) {
            return null;
        }
        String userId = accessToken.getUserId();
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (path.equals("me") || path.equals(userId)) {
                return profile(userId);
            }
            // Always answers in the JSON form, as if redirect=false were given, with is_silhouette
            // fixed at true; the URL leads to the local backend's generated picture.
            if (path.equals("me/picture")) {
                JSONObject data = new JSONObject();
                data.put("url", System.getProperty("groupup.endpoint", "http://127.0.0.1:8080")
                        + "/facebook/picture/" + userId);
                data.put("is_silhouette", true);
                return new JSONObject().put("data", data);
            }
            if (path.equals("me/friends")) {
                return new JSONObject().put("data", new JSONArray());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /**
     * The fields named in the "fields" parameter that the profile has, always with the id; all of
     * them when no fields are named.
     */
    private JSONObject profile(String userId) throws JSONException {
        String fields = parameters != null ? parameters.getString("fields") : null;
        // When no fields are named, every profile field is returned, while the Graph API then
        // gives only id and name; name is never returned here.
        String wanted = fields != null ? "," + fields.replace(" ", "") + "," : null;
        JSONObject object = new JSONObject();
        object.put("id", userId);
        for (String[] field : PROFILE) {
            if (wanted == null || wanted.contains("," + field[0] + ",")) {
                object.put(field[0], field[1]);
            }
        }
        return object;
    }
}
