/*
 * Sends a request to block one user and returns the request as an Observable that emits null once
 * the server answers. The JSON body carries the current user's id, username and a device id, plus
 * a "settings" array with one entry naming the blocked user and the block kind. The session token
 * from UserUtil is passed alongside the body. The response body is only parsed and logged, never
 * returned. Callers get null instead of an Observable when the body cannot be built.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class BlockUserTask {

    @Nullable
    public static Observable<Void> blockUser(Context appContext, String blockUserId, int blockUserKind) {

        Api api;
        JSONObject jsonBodyLoad = new JSONObject();
        try {
            jsonBodyLoad.put("id", UserUtil.getInstance().mId);
            jsonBodyLoad.put("username", UserUtil.getInstance().mUsername);
            // The device id is the Android secure ANDROID_ID with an "and|" prefix, so a value of
            // "abc" is sent as "and|abc".
            jsonBodyLoad.put("deviceid", "and|" + Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID));

            JSONObject blockObject = new JSONObject();
            blockObject.put("uid", blockUserId);
            blockObject.put("kind", blockUserKind);

            // "settings" is an array even though only one block entry is ever put into it here.
            JSONArray settingsObject = new JSONArray();
            settingsObject.put(blockObject);
            jsonBodyLoad.put("settings", settingsObject);

            api = ApiUtil.getApi(appContext);

            Observable<Void> response = api.blockUser(
                    new TypedJsonString(
                            jsonBodyLoad.toString()
                    ), UserUtil.getInstance().mToken)
                    .map(new Func1<Response, Void>() {
                        @Override
                        public Void call(Response retroResponse) {

                            // The response is parsed only so it can be logged; a body that is not
                            // a JSON object is silently skipped.
                            if (retroResponse != null) {
                                String res = ApiUtil.toString(retroResponse);

                                try {
                                    JSONObject object = new JSONObject(res);
                                    Timber.d("Block User Response: %s", object.toString());
                                } catch (JSONException ignored) {
                                }
                            }

                            // Emits null because the Observable is typed Void; subscribers learn
                            // only that the call finished.
                            return null;
                        }
                    });
            return response;
        } catch (JSONException ignored) {
        }
        // Reached only when a JSONException is thrown while building the body, which is why the
        // method is @Nullable.
        return null;
    }
}
