/*
 * Holds one Discover cell. The constructor fixes the status id, sender and activity text. The
 * cover photo url starts as null and the liked flag as false, and setters fill them in after
 * creation.
 */
package com.evtetia.groupup.beans;

import android.support.annotation.Nullable;

import com.evtetia.groupup.models.User;

/**
 * A cell of the Discover grid: a public GroupUp with its sender, activity text and cover photo.
 */
public class DiscoverItem {

    private final long statusId;
    private final User sender;
    private final String activity;
    private String photoUrl;
    /**
     * False until setLiked is called.
     */
    private boolean liked;

    public DiscoverItem(long statusId, User sender, String activity) {
        this.statusId = statusId;
        this.sender = sender;
        this.activity = activity;
    }

    public long getStatusId() {
        return statusId;
    }

    public User getSender() {
        return sender;
    }

    public String getActivity() {
        return activity;
    }

    /**
     * Null when the GroupUp has no cover photo.
     */
    @Nullable
    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
}
