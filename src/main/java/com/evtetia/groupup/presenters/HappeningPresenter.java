package com.evtetia.groupup.presenters;

import android.support.annotation.Nullable;

import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.presenters.base.BasePresenter;

/**
 * Presenter for the happening screen: group-ups, their comments, notifications, blocking, liking
 * and media upload.
 */
public interface HappeningPresenter extends BasePresenter {
    void deleteUser(long id, int position);

    void refreshNotifications(boolean startActivity, boolean notifyDelete);

    void fetchGroupUps(boolean showRefreshIndicator);

    void fetchGroupUpComments(long groupUpId, boolean createDiscussing);

    void blockUser(String name, int grouputype);

    void likeGroupUp(long statusId);

    /**
     * Caption, image and tags may be null; isVideo selects the media kind.
     */
    void uploadImage(long groupUpId, boolean privacy, @Nullable String caption,
                     @Nullable Photo image, @Nullable String tags, boolean isVideo);
}
