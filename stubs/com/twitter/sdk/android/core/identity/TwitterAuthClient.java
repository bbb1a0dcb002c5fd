/*
 * Stand-in for Twitter Kit's TwitterAuthClient (Twitter's sign-in can't be reached). authorize asks
 * nobody: it makes a session for a local user active and reports it to the callback on the main
 * looper, so no result ever comes back through onActivityResult.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private static final long LOCAL_USER_ID = 1000001L;

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        // No null checks here; Twitter Kit's authorize throws IllegalArgumentException for a null
        // activity or callback.
        final TwitterSession session = new TwitterSession(LOCAL_USER_ID);
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<>(session, null));
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
