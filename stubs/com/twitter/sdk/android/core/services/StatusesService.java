/*
 * Stand-in for Twitter Kit's StatusesService (statuses go to Twitter, which can't be reached): a
 * status update is recorded as a Tweet, with the media ids it carries, and answered as a success on
 * the main looper.
 */
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * Reaches no server: unlike Twitter Kit's service, every update succeeds locally.
 */
public class StatusesService {

    private final List<Tweet> posted = new ArrayList<>();
    private final List<String> postedMediaIds = new ArrayList<>();

    /**
     * Only status and mediaIds are kept; the reply, location and other flag arguments are ignored,
     * and tweet ids count up from 1.
     */
    public void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                       Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser,
                       String mediaIds, final Callback<Tweet> cb) {
        final Tweet tweet;
        synchronized (posted) {
            long id = posted.size() + 1;
            tweet = new Tweet(id, String.valueOf(id), status);
            posted.add(tweet);
            postedMediaIds.add(mediaIds);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.success(new Result<>(tweet, null));
                }
            }
        });
    }

    /**
     * The tweets posted so far, oldest first.
     */
    public List<Tweet> getPosted() {
        synchronized (posted) {
            return new ArrayList<>(posted);
        }
    }

    /**
     * The media ids sent with each posted tweet, in the same order as getPosted().
     */
    public List<String> getPostedMediaIds() {
        synchronized (posted) {
            return new ArrayList<>(postedMediaIds);
        }
    }
}
