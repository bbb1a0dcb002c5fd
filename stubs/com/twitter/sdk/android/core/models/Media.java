/*
 * Stand-in for Twitter Kit's Media model: an uploaded media item.
 */
package com.twitter.sdk.android.core.models;

public class Media {

    public final long mediaId;
    public final String mediaIdString;
    public final long size;

    public Media(long mediaId, String mediaIdString, long size) {
        this.mediaId = mediaId;
        this.mediaIdString = mediaIdString;
        this.size = size;
    }
}
