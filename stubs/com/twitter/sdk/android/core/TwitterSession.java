/*
 * Stand-in for Twitter Kit's TwitterSession: a signed-in Twitter user.
 */
package com.twitter.sdk.android.core;

public class TwitterSession extends Session {

    private final String userName;

    public TwitterSession(long userId, String userName) {
        super(userId);
        this.userName = userName;
    }

    public long getUserId() {
        return getId();
    }

    public String getUserName() {
        return userName;
    }
}
