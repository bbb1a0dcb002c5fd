/*
 * Fetches the SMS invite text from the server and stores it under "sms_copy" in the private
 * preferences named after GroupUpMain. getSMSCopyText subscribes to the API call and returns at
 * once; the subscriber does the storing. On result "ok" the first entry of the smses array is
 * saved with {{first_name}} and {{last_name}} filled from UserUtil. On a request error or a reply
 * that fails to parse, a built-in template is saved with its placeholders left in. A reply whose
 * result is not "ok", or a null response, leaves the stored value unchanged.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;

import timber.log.Timber;

public class SMSInfoTask {

    public static void getSMSCopyText(final Context appContext) {
        Api api = ApiUtil.getApi(appContext);
        final UserUtil userUtil = UserUtil.getInstance();
        // The auth map and token from UserUtil authenticate the request; no scheduler is set here,
        // so callbacks run on whatever thread the observable emits on.
        api.getSMSCopyText(userUtil.getAuthMap(), userUtil.mToken)
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Unlike the success path, this template keeps its placeholders, so
                        // readers of sms_copy may see literal {{first_name}} tokens.
                        String smsCopy = "{{first_name}} {{last_name}} Added you to GroupUp, " +
                                "so they can invite you to hang-out!  " +
                                "To confirm your friendship with {{first_name}}, or to use GroupUp " +
                                "to host your own events, install GroupUp at hangout.example/fin29";
                        SharedPreferences prefs =
                                appContext.getSharedPreferences(
                                        GroupUpMain.class.getSimpleName(), Context.MODE_PRIVATE);
                        // apply writes to disk asynchronously and returns at once.
                        prefs.edit().putString("sms_copy", smsCopy).apply();
                    }

                    @Override
                    public void onNext(Response response) {
                        if (response != null) {
                            String jsonReponse = ApiUtil.toString(response);
                            try {
                                JSONObject jsonObject = new JSONObject(jsonReponse);
                                // A missing "result" key makes get throw JSONException, which
                                // stores the template below.
                                if (jsonObject.get("result").equals("ok")) {
                                    // Only the first entry of smses is used; an empty array throws
                                    // JSONException and falls to the template.
                                    String smsCopy = (String) jsonObject.getJSONArray("smses").get(0);
                                    // String.replace fills every occurrence, so "{{first_name}}
                                    // ... {{first_name}}" gets the name in both places.
                                    smsCopy = smsCopy.replace("{{first_name}}", userUtil.firstName);
                                    smsCopy = smsCopy.replace("{{last_name}}", userUtil.lastName);
                                    SharedPreferences prefs =
                                            appContext.getSharedPreferences(GroupUpMain.class.getSimpleName(), Context.MODE_PRIVATE);
                                    prefs.edit().putString("sms_copy", smsCopy).apply();
                                    Timber.d("SMS COPY RESPONSE replaced: %s", smsCopy);
                                }
                            } catch (JSONException e) {
                                // Same text as in onError, stored when the reply body is not the
                                // expected JSON.
                                String smsCopy = "{{first_name}} {{last_name}} Added you to GroupUp, " +
                                        "so they can invite you to hang-out!  " +
                                        "To confirm your friendship with {{first_name}}, or to use GroupUp " +
                                        "to host your own events, install GroupUp at hangout.example/fin29";
                                SharedPreferences prefs =
                                        appContext.getSharedPreferences(
                                                GroupUpMain.class.getSimpleName(), Context.MODE_PRIVATE);
                                prefs.edit().putString("sms_copy", smsCopy).apply();
                            }
                        }
                    }
                });
    }
}
