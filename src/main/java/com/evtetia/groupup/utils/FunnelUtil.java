/*
 * Sends funnel analytics reports for one run of a create-status flow to the server. Each
 * constructor derives a device id and a hashed event id from the current user and time, and may
 * store a blast or status id. Every report sent through the same instance carries that event id,
 * so the server can link the steps. sendFunnelReportTask builds the JSON body and picks the plain
 * or cancel endpoint, sending in the background and only logging the outcome.
 */
package com.evtetia.groupup.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;

import timber.log.Timber;

public class FunnelUtil {

    private static final String FUNNEL_WITH = "create status - guests";
    private static final String FUNNEL_PLACE = "create status - place";
    public static final String FUNNEL_TIME = "create status - time";
    public static final String FUNNEL_STARTED = "create status - started";
    public static final String FUNNEL_CANCELLED = "create status - cancelled";
    public static final String FUNNEL_FINISHED = "create status - finished";

    Context context;
    String deviceId;
    String eventId;
    /**
     * Zero in blastId or statusId means not set, and the field is then left out of every request.
     */
    long blastId = 0;
    int statusId = 0;

    /**
     * The event id is the SHA-1 of user id, "_", username, "_", device id and the current
     * millisecond time, written as 40 lowercase hex digits, so it changes with each instance
     * created at a different millisecond.
     */
    public FunnelUtil(Context context) {
        this.context = context;
        deviceId = "and|" +
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        StringBuilder eventIdString = new StringBuilder();
        eventIdString.append(UserUtil.getInstance().mId);
        eventIdString.append("_");
        eventIdString.append(UserUtil.getInstance().mUsername);
        eventIdString.append("_");
        eventIdString.append(deviceId);
        eventIdString.append(System.currentTimeMillis());

        try {
            // If SHA1 is unavailable the exception is only printed and eventId stays null.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            byte[] buffer = eventIdString.toString().getBytes();
            md.update(buffer);
            byte[] digest = md.digest();

            eventId = "";
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair:
                // byte 0x0A gives 266, "10a", then "0a"; byte -1 masks to 255, giving 511, "1ff",
                // then "ff".
                eventId += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same derivation as the first constructor, plus a blast id that is then attached to every
     * report.
     */
    public FunnelUtil(Context context, long blastId) {
        this.context = context;
        deviceId = "and|" +
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.blastId = blastId;

        StringBuilder eventIdString = new StringBuilder();
        eventIdString.append(UserUtil.getInstance().mId);
        eventIdString.append("_");
        eventIdString.append(UserUtil.getInstance().mUsername);
        eventIdString.append("_");
        eventIdString.append(deviceId);
        eventIdString.append(System.currentTimeMillis());

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            byte[] buffer = eventIdString.toString().getBytes();
            md.update(buffer);
            byte[] digest = md.digest();

            eventId = "";
            for (int i = 0; i < digest.length; i++) {
                eventId += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    public FunnelUtil(Context context, String statusId) {
        this.context = context;
        deviceId = "and|" +
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Integer.valueOf throws NumberFormatException for a non-numeric statusId, and it escapes
        // the constructor.
        this.statusId = Integer.valueOf(statusId);

        StringBuilder eventIdString = new StringBuilder();
        eventIdString.append(UserUtil.getInstance().mId);
        eventIdString.append("_");
        eventIdString.append(UserUtil.getInstance().mUsername);
        eventIdString.append("_");
        eventIdString.append(deviceId);
        eventIdString.append(System.currentTimeMillis());

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            byte[] buffer = eventIdString.toString().getBytes();
            md.update(buffer);
            byte[] digest = md.digest();

            eventId = "";
            for (int i = 0; i < digest.length; i++) {
                eventId += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a plain screen report containing only the base fields and the step name.
     */
    public void sendFunnelReport(String type) {
        sendFunnelReportTask(type, null, false);
    }

    /**
     * requestParams must not be null and is changed in place: blast_id, status_id and user_id are
     * added to it before it is merged or copied into the request.
     */
    public void sendFunnelReport(String type, JSONObject requestParams, boolean cancelled) {

        try {

            if (blastId != 0) {
                requestParams.put("blast_id", blastId);
            }

            if (statusId != 0) {
                requestParams.put("status_id", statusId);
            }

            requestParams.put("user_id", UserUtil.getInstance().mId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendFunnelReportTask(type, requestParams, cancelled);

    }

    /**
     * Does nothing for a null type. The body always starts with user_id, event_id and deviceid,
     * plus blast_id and status_id when nonzero; the branch below decides the rest.
     */
    public void sendFunnelReportTask(final String type, JSONObject requestObject, boolean isCancel) {

        if (type != null) {

            JSONObject request = new JSONObject();

            // Any JSONException or NumberFormatException in this block is caught and dropped
            // silently, and then no request is sent.
            try {
                request.put("user_id", UserUtil.getInstance().mId);
                request.put("event_id", eventId);
                request.put("deviceid", deviceId);

                if (blastId != 0) {
                    request.put("blast_id", blastId);
                }

                if (statusId != 0) {
                    request.put("status_id", statusId);
                }

                // With isCancel true but no requestObject, the plain screen report at the bottom
                // is sent instead of a cancel report.
                if (requestObject != null) {
                    if (isCancel) {
                        // Cancel reports keep the caller's fields and the step name in a nested
                        // "cancel" object. The top level holds the base fields, username and the
                        // numeric id, and the report goes to a separate cancel endpoint.
                        JSONObject json = new JSONObject();
                        Iterator<String> it = requestObject.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            json.put(key, requestObject.get(key));
                        }
                        json.put("type", type);
                        request.put("cancel", json);
                        request.put("username", UserUtil.getInstance().mUsername);
                        // A NumberFormatException here is swallowed by the outer catch, so the
                        // report is dropped.
                        request.put("id", Integer.valueOf(UserUtil.getInstance().mId));

                        Timber.d("Funnel request for '%s': %s", type, request.toString());

                        Api api = ApiUtil.getApi(context.getApplicationContext());

                        api.sendFunnelCancelResport(new TypedJsonString(request.toString()))
                                .subscribe(new Subscriber<Response>() {

                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        Timber.d(error, error.getMessage());
                                    }

                                    @Override
                                    public void onNext(Response response) {

                                        if (response != null) {
                                            Timber.d("Funnel response for '%s': %s", type, ApiUtil.toString(response));
                                        }
                                    }
                                });
                    } else {
                        // Caller fields are merged into the top level and overwrite base keys of
                        // the same name, such as user_id.
                        Iterator<String> it = requestObject.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            request.put(key, requestObject.get(key));
                        }

                        // The step name is sent as "screen" here, while the cancel branch sends it
                        // as "type".
                        request.put("screen", type);
                        request.put("username", UserUtil.getInstance().mUsername);
                        request.put("id", Integer.valueOf(UserUtil.getInstance().mId));

                        Api api = ApiUtil.getApi(context.getApplicationContext());

                        api.sendFunnelResport(new TypedJsonString(request.toString()))
                                .subscribe(new Subscriber<Response>() {

                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        Timber.d(error, error.getMessage());
                                    }

                                    @Override
                                    public void onNext(Response response) {

                                        if (response != null) {
                                            Timber.d("Funnel response for '%s': %s", type, ApiUtil.toString(response));
                                        }
                                    }
                                });
                    }

                } else {
                    // Without caller fields only the base fields and "screen" are sent; username
                    // and id are not added.
                    request.put("screen", type);

                    Api api = ApiUtil.getApi(context.getApplicationContext());

                    api.sendFunnelResport(new TypedJsonString(request.toString()))
                            .subscribe(new Subscriber<Response>() {

                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable error) {
                                    Timber.d(error, error.getMessage());
                                }

                                @Override
                                public void onNext(Response response) {

                                    if (response != null) {
                                        Timber.d("Funnel response for '%s': %s", type, ApiUtil.toString(response));
                                    }
                                }
                            });
                }


            } catch (JSONException e) {
            } catch (NumberFormatException e) {
            }
        }
    }


}
