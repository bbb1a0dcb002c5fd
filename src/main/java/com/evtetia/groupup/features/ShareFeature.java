/*
 * Declares the sharing operations for a plan. It covers a generic share as text or as a rendered
 * image, optionally aimed at one app package, and direct shares to Facebook, Instagram, Twitter
 * and Messenger. It also carries three per-network on/off flags that callers set and read back.
 */
package com.evtetia.groupup.features;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.evtetia.groupup.features.base.Feature;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

public interface ShareFeature extends Feature {

    void shareGenericGroupUp(String planName, String inviterFirstName, @Nullable SimpleTarget<Bitmap> simpleTarget);
    void shareGenericGroupUp(String planName, String inviterFirstName, @Nullable String feedPictureUrl, @Nullable String packageName, @Nullable SimpleTarget<Bitmap> simpleTarget);
    void shareGroupUpOnFacebook(String activity);
    void shareGroupUpOnInstagram(String activity, String inviterFirstName, String url);
    void shareGroupUpOnTwitter(String activity, String imageUrl, String tweetString, Callback<Tweet> callback);
    void shareInviteOnMessenger(String planName, String inviterFirstName, final String url);
    boolean getShareOnFacebook();
    void setShareOnFacebook(boolean shareOnFacebook);
    boolean getShareOnInstagram();
    void setShareOnInstagram(boolean shareOnInstagram);
    boolean getShareOnTwitter();
    void setShareOnTwitter(boolean shareOnTwitter);
}
