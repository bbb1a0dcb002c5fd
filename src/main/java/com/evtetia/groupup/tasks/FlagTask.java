/*
 * Sends a user's report about a broadcast or an image to the server. Each static execute overload
 * builds a JSON body from the shared UserUtil singleton's id and username plus the device's
 * ANDROID_ID, then posts it through Api.flag with the user's token. The reply is observed on the
 * main thread so the subscriber can show a Toast. A reply whose "result" field is "ok" gives a
 * success message, and other outcomes give a failure message or nothing.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.provider.Settings;
import android.widget.Toast;

import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class FlagTask {
    Context ctx;
    long broadcastId = 0;

    /**
     * Only stores the context and broadcast id; neither static execute overload reads these
     * fields, since each takes its own arguments.
     */
    public FlagTask(Context activity, long broadcastId) {
        this.ctx = activity;
        this.broadcastId = broadcastId;
    }

    /**
     * Reports one broadcast by id, sending a readable "message" field instead of a URL.
     */
    public static void execute(final Context appContext, final long broadcastId) {
        JSONObject flag = new JSONObject();
        final UserUtil userUtil = UserUtil.getInstance();
        // A JSONException here is only printed, so the request is still sent with whichever fields
        // were put before the failure.
        try {
            flag.put("id", userUtil.mId);
            flag.put("username", userUtil.mUsername);
            flag.put("deviceid", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            // For broadcastId 42 this sends "status id 42"; %d accepts the long directly.
            flag.put("message", String.format("status id %d", broadcastId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = ApiUtil.getApi(appContext);
        // observeOn moves every callback below onto the main thread, which the Toast calls depend
        // on.
        api.flag(new TypedJsonString(flag.toString()), userUtil.mToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() { // don't care about result
                    }
                    @Override
                    public void onError(Throwable t) {
                        // Transport or HTTP errors are logged and shown to the user as a failed
                        // flag.
                        Timber.d(t, t.getMessage());
                        Toast.makeText(appContext, "This GroupUp couldn't be flagged", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onNext(Response response) {
                        // A null response shows no Toast at all.
                        if (response != null) {
                            JSONObject object;
                            try {
                                object = new JSONObject(ApiUtil.toString(response));
                                Timber.d("Flag response: %s", response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that is not valid JSON is printed and dropped, so the
                                // user sees no message.
                                return;
                            }
                            try {
                                // If "result" is missing, getString throws and the empty catch
                                // swallows it, so no Toast appears; any value other than "ok"
                                // shows the failure Toast.
                                if (object.getString("result").equals("ok")) {
                                    Toast.makeText(appContext, "GroupUp flagged successfully", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(appContext, "The GroupUp couldn't be flagged", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                });
    }

    /**
     * Reports an image by URL, following the same build, send and reply steps as the broadcast
     * overload but with a "url" field and image wording in the messages.
     */
    public static void execute(final Context appContext, final String imageURL) {
        JSONObject flag = new JSONObject();
        final UserUtil userUtil = UserUtil.getInstance();
        try {
            flag.put("id", userUtil.mId);
            flag.put("username", userUtil.mUsername);
            flag.put("deviceid", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            flag.put("url", imageURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = ApiUtil.getApi(appContext);
        api.flag(new TypedJsonString(flag.toString()), userUtil.mToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() { // don't care about result
                    }
                    @Override
                    public void onError(Throwable t) {
                        Timber.d(t, t.getMessage());
                        Toast.makeText(appContext, "The image couldn't be flagged", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onNext(Response response) {
                        if (response != null) {
                            JSONObject object;
                            try {
                                object = new JSONObject(ApiUtil.toString(response));
                                Timber.d("Flag response: %s", response.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            try {
                                if (object.getString("result").equals("ok")) {
                                    Toast.makeText(appContext, "Image flagged successfully", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(appContext, "The image couldn't be flagged", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                });
    }
}
