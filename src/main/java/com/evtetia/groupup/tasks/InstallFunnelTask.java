/*
 * Reports an app install to the server and records locally that it was reported. It sends a body
 * naming the "main_screen" screen and a prefixed device id through Api.logInstall, with no user
 * token. Only a reply whose "result" is "ok" flips the "first_run" flag in the default
 * SharedPreferences to false. Errors, null replies and unparseable replies leave the flag
 * unchanged.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class InstallFunnelTask {

    Context context;

    /**
     * Works only from the given context; it keeps no state between calls.
     */
    public static void execute(final Context appContext) {
        JSONObject install = new JSONObject();
        try {
            install.put("screen", "main_screen");
            // The "and|" prefix is joined to the ANDROID_ID, e.g. "and|" + "abc" gives "and|abc".
            String deviceId = "and|" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            install.put("deviceid", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Api api = ApiUtil.getApi(appContext);
        api.logInstall(new TypedJsonString(install.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable t) {
                        // A failed request only logs, so "first_run" stays true.
                        Timber.d(t, t.getMessage());
                    }
                    @Override
                    public void onNext(Response response) {
                        if (response != null) {
                            JSONObject object;
                            try {
                                object = new JSONObject(ApiUtil.toString(response));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            try {
                                // A missing "result" key throws and is swallowed below, which is
                                // treated the same as a reply that is not "ok".
                                if (object.getString("result").equals("ok")) {
                                    SharedPreferences mPreference = PreferenceManager.getDefaultSharedPreferences(appContext);
                                    boolean isFirstRun = mPreference.getBoolean("first_run", true);
                                    // Writes only while the flag is still true, so repeated
                                    // successful replies cause no extra writes.
                                    if (isFirstRun) {
                                        SharedPreferences.Editor editor = mPreference.edit();
                                        editor.putBoolean("first_run", false);
                                        // commit writes synchronously and, because of observeOn,
                                        // runs on the main thread.
                                        editor.commit();
                                    }
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                });
    }
}
