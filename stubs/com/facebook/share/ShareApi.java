/*
 * Stand-in for the Facebook SDK's ShareApi (posting goes to Facebook's servers, which can't be
 * reached): a share is recorded, given a made-up post id, and reported as a success on the main
 * looper.
 */
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareOpenGraphContent;

import java.util.ArrayList;
import java.util.List;

public final class ShareApi {

    private static final List<ShareOpenGraphContent> shared = new ArrayList<>();

    private ShareApi() {
    }

    public static void share(ShareOpenGraphContent content, final FacebookCallback<Sharer.Result> callback) {
        final String postId;
        synchronized (shared) {
            shared.add(content);
            AccessToken token = AccessToken.getCurrentAccessToken();
            // Never fails, even with no token; the post id joins the user id and share count, e.g.
            // 100000000000001_2 for a second share.
            postId = (token != null ? token.getUserId() : "0") + "_" + shared.size();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new Sharer.Result(postId));
                }
            }
        });
    }

    /**
     * What has been shared so far, oldest first.
     */
    public static List<ShareOpenGraphContent> getShared() {
        synchronized (shared) {
            return new ArrayList<>(shared);
        }
    }
}
