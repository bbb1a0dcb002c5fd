/*
 * Asks the server to delete this device's stored registration id for the signed-in user, reading
 * the id from the SharedPreferences file named after GroupUpMain. The call is fire-and-forget: the
 * response and any error are only logged.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.UserUtil;

import java.util.HashMap;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class DeleteRegIdTask {

    public static void execute(Context appContext) {
        UserUtil userUtil = UserUtil.getInstance();

        String userId = userUtil.mId;
        String token = userUtil.mToken;
        SharedPreferences prefs = appContext.getSharedPreferences(GroupUpMain.class.getSimpleName(), Context.MODE_PRIVATE);
        // An absent preference yields an empty string, which is still sent as android_reg.
        String registration_id = prefs.getString("registration_id", "");
        //Build the params
        HashMap<String, String> map = new HashMap<>();
        map.put("android_reg", registration_id);

        Api api = ApiUtil.getApi(appContext);
        // User id, auth map and token all come from the UserUtil singleton read above.
        Observable<Response> observable = api.deleteRegId(userId, userUtil.getAuthMap(), map, token);

        // Subscribing starts the request; no scheduler is set here, so the thread it runs on is
        // left to the Api.
        observable.subscribe(new Subscriber<Response>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Timber.d(e, e.getMessage());
            }

            @Override
            public void onNext(Response response) {
                if (response != null) {
                    Timber.d("Delete Reg Id: %s", ApiUtil.toString(response));
                }
            }
        });
    }
}
