/*
 * Declares the presenter contract for the happening feed. It adds to the shared lifecycle
 * contract: deleting and liking statuses, fetching statuses, comments and notifications, blocking
 * users, and uploading an image taken from a local path, Flickr or Giphy.
 */
package com.evtetia.groupup.presenters;

import android.support.annotation.Nullable;

import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.presenters.base.BasePresenter;

public interface HappeningPresenter extends BasePresenter {
    void deleteStatus(long statusId, int position);

    void refreshNotifications(boolean inboxRefreshed, boolean shouldAnimate);

    void fetchGroupUps(boolean showRefreshIndicator);

    void fetchGroupUpComments(long statusId, boolean showCount);

    void blockUser(String userId, int kind);

    void likeGroupUp(long statusId);

    /**
     * The picked path, Flickr photo and Giphy URL may be null; replaceCover marks a new cover.
     */
    void uploadImage(long statusId, boolean setAsCover, @Nullable String selectedPath,
                     @Nullable Photo selectedFlickrPhoto, @Nullable String selectedGiphyUrl, boolean replaceCover);
}
