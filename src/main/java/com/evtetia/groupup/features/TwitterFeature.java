package com.evtetia.groupup.features;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Login check, Twitter sign-in and the result hand-off that must be routed back from the calling
 * activity's onActivityResult.
 */
public interface TwitterFeature {

    /**
     * Returns a boolean of if the twitter user is logged in
     * @return true if logged in, false otherwise
     */
    boolean checkTwitterUserIsLoggedIn();

    /**
     * Sends an intent to login to twitter
     * @param activity the activity in which the intent is being called from
     * @param callback callback for the login intent
     */
    void loginTwitterUser(Activity activity, Callback<TwitterSession> callback);

    /**
     * Part of the twitter login flow, needed for onActivityResult
     * @param requestCode request code from {@link Activity#onActivityResult(int, int, Intent)}
     * @param resultCode result code from {@link Activity#onActivityResult(int, int, Intent)}
     * @param data data from {@link Activity#onActivityResult(int, int, Intent)}
     */
    void onLoginActivityResult(int requestCode, int resultCode, Intent data);
}
