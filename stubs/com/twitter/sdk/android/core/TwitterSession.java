/*
 * Stand-in for Twitter Kit's TwitterSession: a signed-in Twitter user.
 */
package com.twitter.sdk.android.core;

public class TwitterSession extends Session {

    public TwitterSession(long userId) {
        super(userId);
    }

    public long getUserId() {
        return getId();
    }
}
