/*
 * Handles the like action tapped on a notification. For an intent with extras and
 * ACTION_BROADCAST_LIKE, it sends a like for the requestId to the server and dismisses the
 * notification. It records the like through BroadcastContract only when the server returns a
 * response.
 */
package com.evtetia.groupup.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.evtetia.groupup.GroupUpApplication;
import com.evtetia.groupup.db.DatabaseHandler;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;

import timber.log.Timber;

/**
 * Handles notification action clicks.
 */
public class NotificationActionBroadcastReceiver  extends BroadcastReceiver {

    public static final String ACTION_BROADCAST_LIKE    = "com.evtetia.groupup.actions.BROADCAST_LIKE";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final int BROADCAST_NOTIFICATION = 104;

    /**
     * Set at the start of each onReceive and read by likeBroadcast.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // DatabaseManager is initialized on every receive, before any database work happens.
        DatabaseManager.initializeInstance(new DatabaseHandler((GroupUpApplication) context.getApplicationContext()));
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            Timber.d(bundle.toString());
            // Any other action is ignored, as is an intent without extras.
            if (action.equals(ACTION_BROADCAST_LIKE)) {
                // A missing requestId sends a like for status 0.
                int ID = bundle.getInt("requestId", 0);
                likeBroadcast(ID);
                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
                // Falls back to id 104 when the intent has no notificationId extra.
                mNotificationManager.cancel(bundle.getInt(NOTIFICATION_ID, BROADCAST_NOTIFICATION));
            }
        }
    }

    private void likeBroadcast(int statusId){
        Api api = ApiUtil.getApi(context);

        JSONObject json = new JSONObject();
        try {
            // The body carries the user id, username and device id from UserUtil; a JSONException
            // is swallowed, leaving whatever fields were already put.
            json.put("id", UserUtil.getInstance().mId);
            json.put("username", UserUtil.getInstance().mUsername);
            json.put("deviceid", UserUtil.getInstance().deviceId);
        } catch (JSONException e) {
        }

        TypedJsonString typedString = new TypedJsonString(json.toString());

        // Errors are ignored, so the local like is marked only after a response arrives in onNext.
        api.likeStatus(statusId, typedString, UserUtil.getInstance().mToken)
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Response response) {
                        BroadcastContract.markLike(statusId, UserUtil.getInstance().mId);
                    }
                });

    }

}
