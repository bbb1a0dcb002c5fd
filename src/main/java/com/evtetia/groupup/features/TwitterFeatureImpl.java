/*
 * Implements TwitterFeature on top of the Twitter Kit SDK. Login state comes from the shared
 * TwitterCore session manager, while login and its activity result both go through one
 * TwitterAuthClient owned by this object. The host activity must pass its onActivityResult
 * arguments to onLoginActivityResult on the same instance that called loginTwitterUser, or the
 * authorize callback gets no result.
 */
package com.evtetia.groupup.features;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterFeatureImpl implements TwitterFeature {

    TwitterAuthClient twitterAuthClient;

    public TwitterFeatureImpl() {
        twitterAuthClient = new TwitterAuthClient();
    }

    @Override
    public boolean checkTwitterUserIsLoggedIn() {
        Session session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        return session != null;
    }

    @Override
    public void loginTwitterUser(Activity activity, Callback<TwitterSession> callback) {
        twitterAuthClient.authorize(activity, callback);
    }

    @Override
    public void onLoginActivityResult(int requestCode, int resultCode, Intent data) {
        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return twitterAuthClient
     */
    public TwitterAuthClient getTwitterAuthClient() {
        return twitterAuthClient;
    }
}
