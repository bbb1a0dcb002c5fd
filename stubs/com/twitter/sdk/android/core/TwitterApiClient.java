/*
 * Stand-in for Twitter Kit's TwitterApiClient: the media and statuses services, one of each.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.MediaService;
import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {

    private final MediaService mediaService = new MediaService();
    private final StatusesService statusesService = new StatusesService();

    public MediaService getMediaService() {
        return mediaService;
    }

    public StatusesService getStatusesService() {
        return statusesService;
    }
}
