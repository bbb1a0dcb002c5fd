/*
 * Sends a location fix for the signed-in user to the server and shows a connection toast when the
 * reply is not a success. execute builds a JSON body with identity fields and the coordinates,
 * then calls updateLocation. responseMapping turns the reply into "ok" or null, and
 * successCallback shows a toast for null, while on "ok" it only builds local values. Nothing is
 * sent when no user id is set.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import timber.log.Timber;

public class LocationTask {
    /**
     * Returns without a request when mId is null, meaning no user is signed in.
     */
    public static void execute(final Context ctx, double lat, double lng, float acc, long time) {
        UserUtil userUtil = UserUtil.getInstance();
        if (userUtil.mId != null) {
            final String mUsername = userUtil.mUsername;
            final String mId = userUtil.mId;
            final String mToken = userUtil.mToken;
            String deviceid = "and|" + Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            JSONObject update = new JSONObject();
            // A JSONException is only printed; the request is still sent with whatever fields were
            // put before it.
            try {
                update.put("id", mId);
                update.put("username", mUsername);
                update.put("deviceid", deviceid);
                update.put("longitude", lng);
                update.put("latitude", lat);
                update.put("accuracy", acc);
                update.put("timestamp", time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Api api = ApiUtil.getApi(ctx);
            Observable<String> locationObservable = api.updateLocation(new TypedJsonString(update.toString()), UserUtil.getInstance().mToken).map(new Func1<Response, String>() {
                @Override
                public String call(Response response) {
                    return responseMapping(response);
                }
            });

            locationObservable.subscribe(new Subscriber<String>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Timber.e(e, e.getMessage());
                }

                @Override
                public void onNext(String s) {
                    // Passes the identity values captured when execute ran, not values read again
                    // from UserUtil.
                    successCallback(s, mUsername, ctx, mId, mToken);
                }
            });
        }
    }

    private static void successCallback(String s, String mUsername, Context ctx, String mId, String mToken) {
        // Both null and any value other than "ok" give the same connection toast.
        if (s !=null){
            if (s.equals("ok")){
                String deviceid = null;
                try {
                    URLEncoder.encode(mUsername, "UTF-8");
                    // URLEncoder turns "|" into "%7C", so this id reads "and%7C" followed by
                    // ANDROID_ID, unlike the raw "and|" form sent in the request body.
                    deviceid = URLEncoder.encode("and", "UTF-8") + URLEncoder.encode("|", "UTF-8")
                            + Settings.Secure.getString(ctx.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Map<String, String> authMap = new HashMap<>();
                authMap.put("id", mId);
                authMap.put("username", mUsername);
                authMap.put("deviceid", deviceid);
            }
            else{
                Toast.makeText(ctx, "Couldn't connect to our servers. Please check your internet connection.", Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(ctx, "Couldn't connect to our servers. Please check your internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable
    private static String responseMapping(Response response) {
        // Returns "ok" only when the body's "result" equals "ok". Otherwise it logs "error" and
        // "message" and returns null. A missing field or a body that is not JSON throws a
        // JSONException, which is caught, and null is returned.
        if (response != null){
            try{
                JSONObject jsonResponse = new JSONObject(ApiUtil.toString(response));
                String result = jsonResponse.getString("result");
                if (result.equals("ok")) return result;
                else {
                    String error =
                            jsonResponse.getString("error") + " " +
                                    jsonResponse.getString("message");
                    Timber.e("Location Update Error: %s", error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
