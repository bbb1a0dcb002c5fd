/*
 * Pings the server with the user's id, username, device id and time zone, and maps the reply to a
 * token check. The observable emits null when the server reports "invalid token" and "" in every
 * other case, including parse errors.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.provider.Settings;

import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.functions.Func1;

public class PingTask {
  public static Observable<String> execute(final Context appContext) {
    UserUtil userUtil = UserUtil.getInstance();
    JSONObject data = new JSONObject();
    try {
        // mId must be a numeric string, because Integer.valueOf throws NumberFormatException
        // otherwise.
        data.put("id", Integer.valueOf(userUtil.mId));
        data.put("username", userUtil.mUsername);
      data.put("deviceid", "and|" +
              Settings.Secure.getString(appContext.getContentResolver(),
                      Settings.Secure.ANDROID_ID));
      // Sends the device's default time zone ID, for example "Europe/Paris".
      data.put("timezone", TimeZone.getDefault().getID());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Api api = ApiUtil.getApi(appContext);
    return api.pingServer(new TypedJsonString(data.toString()), userUtil.mToken)
        .map(new Func1<Response, String>() {
          @Override
          public String call(Response retroResponse) {
            if (retroResponse != null) {
              String stringResponse = ApiUtil.toString(retroResponse);
              JSONObject response;
              try {
                response = new JSONObject(stringResponse);
                String result = response.getString("result");
                // An invalid token is signalled with null
                if (!result.equals("ok") && response.getString("message").equals("invalid token")) {
                  return null;
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            // Any outcome other than an invalid token ("ok", other errors, a null response, bad
            // JSON) emits "".
            return "";
          }
        });
  }
}
