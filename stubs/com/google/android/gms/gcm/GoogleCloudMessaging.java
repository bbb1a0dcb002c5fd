/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served and the push service is gone).
 * register() hands out a made-up registration id, built from the sender ids and a UUID and kept for
 * the life of the instance. A push reaches the app as the intent GCM would deliver: action
 * com.google.android.c2dm.intent.RECEIVE with the data as extras, sent by whoever drives the app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private String registrationId;

    /**
     * The context is ignored here.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Returns the same id on every call of this instance.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            // Never contacts a server and never throws, unlike GCM's register, which blocks on the
            // network and throws IOException when registration fails.
            registrationId = TextUtils.join(",", senderIds) + ":" + UUID.randomUUID().toString();
        }
        return registrationId;
    }

    /**
     * Null for an intent that is not a GCM delivery; otherwise its "message_type" extra, or
     * MESSAGE_TYPE_MESSAGE when it has none.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
