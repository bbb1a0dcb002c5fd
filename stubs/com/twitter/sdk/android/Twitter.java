/*
 * Stand-in for the Twitter Kit entry point (twitter-core is not served and Twitter's API can't be
 * reached): hands out the one stand-in API client.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterApiClient;

public class Twitter {

    private static final TwitterApiClient apiClient = new TwitterApiClient();

    public static TwitterApiClient getApiClient() {
        return apiClient;
    }
}
