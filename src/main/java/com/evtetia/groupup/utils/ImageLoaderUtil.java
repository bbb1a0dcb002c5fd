package com.evtetia.groupup.utils;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageLoaderUtil {

    /**
     * photoRefId is inserted verbatim by %s, so it must already be URL-safe. The width is always
     * capped at 1600.
     */
    public static final String PHOTO_FORMAT = "https://maps.googleapis.com/maps/api/place/photo?"
            + "maxwidth=1600&photoreference=%s&sensor=false&key=YOUR_API_KEY";

    public static String getPlacePhoto(@NonNull String photoRefId) {
        return String.format(
                PHOTO_FORMAT,
                photoRefId
        );
    }

    /**
     * Builds the profile image URL. The id, username and deviceid parameters always come first.
     * Height, width and timestamp are appended only when non-null, in that order.
     */
    public static String getProfileUrl(Context appContext, String userToId, @Nullable
    Integer height, @Nullable Integer width, @Nullable Long timestamp) {
        StringBuilder builder = new StringBuilder(ApiUtil.getEndpoint(appContext));
        builder.append("/Backender/resources/user/profileimage/");
        builder.append(userToId);
        builder.append("?id=");
        builder.append(UserUtil.getInstance().mId);
        builder.append("&username=");
        try {
            // Only the username is URL-encoded. userToId and the id are appended as they are, so
            // they must already be URL-safe.
            builder.append(URLEncoder.encode(UserUtil.getInstance().mUsername, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Device ID
        builder.append("&deviceid=");
        // "%7c" is an encoded '|', so the server receives "and|" followed by the ANDROID_ID.
        builder.append("and%7c").append(Settings.Secure.getString(appContext
                .getContentResolver(), Settings.Secure.ANDROID_ID));
        if (height != null) {
            builder.append("&height=").append(height);
        }
        if (width != null) {
            builder.append("&width=").append(width);
        }
        // Each distinct timestamp yields a distinct URL for the same user and size.
        if (timestamp != null) {
            builder.append("&timestamp=").append(timestamp);
        }
        return builder.toString();
    }

    /**
     * Retrieves the profile picture URL of the given user
     *
     * @return URL for profile picture
     */
    public static String getProfileUrl(Context appContext, String userToId) {
        // Profile images default to 250 by 250 pixels with no timestamp.
        return getProfileUrl(appContext, userToId, 250, 250, null);
    }

    /**
     * Retrieves the profile picture URL of the given user
     *
     * @return URL for profile picture
     */
    public static String getProfileUrl(Context appContext, String userToId, Long timestamp) {
        return getProfileUrl(appContext, userToId, 250, 250, timestamp);
    }

    /**
     * Retrieves the profile picture URL of the given user
     *
     * @param height Height of the picture in pixels
     * @param width  Width of the picture in pixels
     * @return URL to profile picture
     */
    public static String getProfileUrl(Context appContext, String userToId, Integer height, Integer
            width) {
        return getProfileUrl(appContext, userToId, height, width, null);
    }

    /**
     * Builds the same query as getProfileUrl but on the coverimage path.
     */
    public static String getCoverUrl(Context appContext, String userToId, @Nullable Integer
            height, @Nullable Integer width, @Nullable Long timestamp) {
        StringBuilder builder = new StringBuilder(ApiUtil.getEndpoint(appContext));
        builder.append("/Backender/resources/user/coverimage/");
        builder.append(userToId);
        builder.append("?id=");
        builder.append(UserUtil.getInstance().mId);
        builder.append("&username=");
        try {
            builder.append(URLEncoder.encode(UserUtil.getInstance().mUsername, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Device ID
        builder.append("&deviceid=");
        builder.append("and%7c").append(Settings.Secure.getString(appContext
                .getContentResolver(), Settings.Secure.ANDROID_ID));
        if (height != null) {
            builder.append("&height=").append(height);
        }
        if (width != null) {
            builder.append("&width=").append(width);
        }
        if (timestamp != null) {
            builder.append("&timestamp=").append(timestamp);
        }
        return builder.toString();
    }

    public static String getCoverUrl(Context appContext, String userToId) {
        // Cover images default to 600 by 600 pixels, larger than the profile default.
        return getCoverUrl(appContext, userToId, 600, 600, null);
    }

    public static String getCoverUrl(Context appContext, String userToId, Long timestamp) {
        return getCoverUrl(appContext, userToId, 600, 600, timestamp);
    }

    public static String getCoverUrl(Context appContext, String userToId, Integer height, Integer
            width) {
        return getCoverUrl(appContext, userToId, height, width, null);
    }
}
