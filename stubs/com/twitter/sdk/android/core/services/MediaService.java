/*
 * Stand-in for Twitter Kit's MediaService (uploads go to Twitter, which can't be reached): an upload
 * is recorded, given a media id and answered as a success on the main looper.
 */
package com.twitter.sdk.android.core.services;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Media;

import java.util.ArrayList;
import java.util.List;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Reaches no server: unlike Twitter Kit's service, every upload succeeds locally.
 */
public class MediaService {

    private final List<TypedFile> uploaded = new ArrayList<>();

    /**
     * The mediaData and additionalOwners arguments are ignored, and media ids count up from 1.
     */
    public void upload(TypedFile media, TypedFile mediaData, TypedString additionalOwners, final Callback<Media> cb) {
        final Media result;
        synchronized (uploaded) {
            uploaded.add(media);
            long mediaId = uploaded.size();
            result = new Media(mediaId, String.valueOf(mediaId), media != null ? media.length() : 0);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.success(new Result<>(result, null));
            }
        });
    }

    /**
     * The files uploaded so far, oldest first; the media id of each is its place in this list plus one.
     */
    public List<TypedFile> getUploaded() {
        synchronized (uploaded) {
            return new ArrayList<>(uploaded);
        }
    }
}
