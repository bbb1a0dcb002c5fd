/*
 * Sends one action and message pair to the server as a journal entry. The body carries the
 * UserUtil singleton's id and username and a prefixed device id, and the pair is nested inside it
 * as a JSON string. Replies and errors are only logged.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.functions.Action1;

import timber.log.Timber;

public class JournalTask {

    public static void writeJournal(final Context appContext, final @NonNull String action, final @NonNull String message) {
        final UserUtil userUtil = UserUtil.getInstance();
        Api api = ApiUtil.getApi(appContext);

        try {
            JSONObject journal = new JSONObject();
            journal.put("id", userUtil.mId);
            journal.put("username", userUtil.mUsername);
            journal.put("deviceid", "and|" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            JSONObject entry = new JSONObject();
            entry.put(action, message);
            // The entry goes in as a string, not a nested object: action "share" with message "hi"
            // gives "entry":"{\"share\":\"hi\"}".
            journal.put("entry", entry.toString());

            Timber.d("Journal Request: %s", journal.toString());
            // No observeOn is applied here, so the callbacks run on whatever thread the Api
            // observable emits on; they only log.
            api.writeJournal(new TypedJsonString(journal.toString()), userUtil.mToken)
                    .subscribe(new Action1<Response>() {
                        @Override
                        public void call(Response retroResponse) {
                            if (retroResponse != null) {
                                String response = ApiUtil.toString(retroResponse);
                                Timber.d("Journal Response: %s", response);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.d(throwable, throwable.getMessage());
                        }
                    });
        } catch (JSONException ignored) {
        }
    }
}
