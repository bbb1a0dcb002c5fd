/*
 * Logs a user in with email and password, then stores the returned account locally. execute posts
 * the credentials, and the response is mapped on an io thread by doInBackground. doInBackground
 * fills this object's fields from the JSON and returns "ok", the server's message, or null. On the
 * main thread, onNext reads those same fields to write LoginContract, UserUtil and, when a
 * Facebook profile came back, FacebookContract, and then uploads contacts. The fields are only
 * safe to read in onNext, because the map step must finish writing them first.
 */
package com.evtetia.groupup.tasks;

import android.provider.Settings;
import android.widget.Toast;

import com.evtetia.groupup.db.contracts.FacebookContract;
import com.evtetia.groupup.db.contracts.LoginContract;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ContactUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LoginTask {
  /**
   * Taken from "user.id"; it is converted with String.valueOf when stored.
   */
  int user_id;
  /**
   * Holds the server's "result" value; doInBackground returns it when it equals "ok".
   */
  String result = "";
  /**
   * Session token from the response's "token" key, handed to both LoginContract.addUser and
   * UserUtil.init.
   */
  String mToken;
  private String fbAccessToken;

  String nameGlobal;
  private String lastnameGlobal;
  /**
   * Starts as an empty string, so the stored record gets "" rather than null when the server omits
   * the key; unlike fbId, it is not wired to Facebook data.
   */
  private String postalCode = "";
  private String fbId = "";
  String emailGlobal;
  private String formattedPhone = "";

  private String countryCodeGlobal;
  private String phoneNumberGlobal;

  private String birthdayGlobal;
  private String genderGlobal;
  String passwordGlobal;

  /**
   * Set to 1 or 0 from the boolean "user.celebrity"; stays 0 if the key is missing. UserUtil
   * receives it as celebrity == 1.
   */
  int celebrity;

  // FB
  private String fbUsername;
  private String fbMiddleName = "";
  private String fbEmail;
  private String fbRelationship;

  /**
   * -1 until execute overwrites it with the caller's value.
   */
  int friendsNeeded = -1;

  public void execute(final RxActivity activity, final String email,
      final String password, final int friendsNeeded) {

    // Email and password are kept in fields because onNext later passes them to
    // LoginContract.addUser.
    emailGlobal = email;
    passwordGlobal = password;
    this.friendsNeeded = friendsNeeded;
    Api api = ApiUtil.getApi(activity);
    JSONObject request = new JSONObject();
    try {
      request.put("username", email);
      request.put("password", password);
      // Device id is "and|" followed by the Android ID; onNext rebuilds the same string for
      // UserUtil.
      request.put("deviceid", "and|" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
    } catch (JSONException e) {
      // A failure here is only logged, and the request is still sent with whatever keys were
      // added.
      Timber.e(e, e.getMessage());
    }

    // subscribeOn(io) keeps the network call and the JSON parsing off the main thread, and map
    // turns the raw Response into the status string.
    Observable<String> observable = api.loginUser(new TypedJsonString(request.toString())).subscribeOn(Schedulers.io()).map(new Func1<Response, String>() {
      @Override
      public String call(Response response) {
        return doInBackground(response);
      }
    });

    // observeOn(mainThread) is needed because onNext shows a Toast and uses the activity.
    Subscription subscription = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        // Network or parsing exceptions are only logged, so the user sees no message in this case.
        Timber.e(e, e.getMessage());
      }

      @Override
      public void onNext(String s) {
        // A null result means there was no response or the JSON could not be parsed, and nothing
        // is shown.
        if (s != null) {
          if (s.equals("ok")) {
            // Getting user data
            LoginContract.logoutUser(activity);
            LoginContract.addUser(nameGlobal, lastnameGlobal,
                    emailGlobal, String.valueOf(user_id),
                    countryCodeGlobal, phoneNumberGlobal,
                    formattedPhone,
                    birthdayGlobal, genderGlobal, postalCode,
                    fbId, fbAccessToken,
                    passwordGlobal,
                    mToken, celebrity, System.currentTimeMillis());
            String deviceid = "and|" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

            UserUtil.getInstance().init(String.valueOf(user_id), emailGlobal, mToken, nameGlobal,
                    lastnameGlobal, celebrity == 1, fbId, phoneNumberGlobal, deviceid, System.currentTimeMillis());
            // fbUsername is set only when "facebook_profile" held "fbusername", so a Facebook
            // record is written only for those responses.
            if (fbUsername != null) {
              FacebookContract.addFacebookUser(nameGlobal, lastnameGlobal,
                      fbMiddleName,
                      fbUsername, genderGlobal, fbEmail,
                      birthdayGlobal, fbRelationship);
            }
            // Contacts are uploaded only after the user has been stored and UserUtil initialised.
            ContactUtil.getInstance().uploadContacts(activity, "LoginActivity");
          } else {
            // Every non-"ok" string, including the server's own error message, leads to the same
            // generic toast.
            Toast.makeText(activity,
                  "Couldn't log you into your account. Please try again",
                  Toast.LENGTH_LONG).show();
          }
        }
      }
    });

    // The subscription is handed to the activity rather than kept here.
    activity.addSubscription(subscription);
  }


  /**
   * Returns "ok" after filling the fields, the server's "message" on a non-ok result, or null when
   * the response is null or required JSON is missing.
   */
  private String doInBackground(final Response response) {
    JSONObject json;
    try {
      if (response != null) {
        json = new JSONObject(ApiUtil.toString(response));
        Timber.d("LOGIN USER: %s", json.optString("result"));
        // A missing "result" key throws, and the method returns null.
        result = json.getString("result");
        if (result.equals("ok")) {
          result = "ok";
          mToken = json.getString("token");
          JSONObject user = json.getJSONObject("user");
          if (user != null) {
            user_id = user.getInt("id");
            // Each optional field has its own try, so a missing key leaves that field at its old
            // value without stopping the rest of the parse.
            try {
              postalCode = user.getString("postal_code");
            } catch (JSONException ignored) {
            }
            try {
              // fbid and fbaccess_token share one try, so if "fbid" is missing the token is not
              // read at all.
              fbId = user.getString("fbid");
              fbAccessToken = user.getString("fbaccess_token");
            } catch (JSONException ignored) {
            }
            // "user_profile" is required here; if it is missing, control jumps to the outer catch
            // and the login returns null.
            JSONObject user_profile = user.getJSONObject("user_profile");
            try {
              nameGlobal = user_profile.getString("first_name");
            } catch (JSONException ignored) {
            }
            try {
              lastnameGlobal = user_profile.getString("last_name");
            } catch (JSONException ignored) {
            }
            try {
              countryCodeGlobal = user_profile.getString("country_code");
            } catch (JSONException ignored) {
            }
            try {
              // The raw number comes from "user", while formattedPhone below reads "phone_number"
              // from "user_profile".
              phoneNumberGlobal = user.getString("phone_number");
            } catch (JSONException ignored) {
            }
            try {
              birthdayGlobal = user_profile.getString("birthday");
            } catch (JSONException ignored) {
            }
            try {
              genderGlobal = user_profile.getString("gender");
            } catch (JSONException ignored) {
            }
            try {
              formattedPhone = user_profile.getString("phone_number");
            } catch (JSONException ignored) {
            }
            // FACEBOOK
            try {
              // All four Facebook keys share one try. For example, if "middle_name" is missing,
              // fbUsername is already set, fbMiddleName stays "", and fbEmail stays null.
              JSONObject fbProfile = user.getJSONObject("facebook_profile");
              if (fbProfile != null) {
                fbUsername = fbProfile.getString("fbusername");
                fbMiddleName = fbProfile.getString("middle_name");
                fbEmail = fbProfile.getString("fbemail");
                fbRelationship = fbProfile.getString("relationship_status");
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          try {
            // "user" is read again here, and a missing "celebrity" key leaves the earlier value in
            // place.
            if (json.getJSONObject("user").getBoolean("celebrity")) {
              celebrity = 1;
            } else {
              celebrity = 0;
            }
          } catch (JSONException ignored) {
          }
          return result;
        } else {

          // Error in Creation
          Timber.e("USER CREATION ERROR: %s", json.getString("error")
                  .toString() + " " + json.getString("message"));
          // If "error" or "message" is missing, the log line above throws and the method returns
          // null instead.
          return json.getString("message");
        }
      } else {
        // No Response
        return null;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  protected void onPostExecute(String file_url) {

  }
}
