package com.evtetia.groupup.presenters;

import android.support.annotation.Nullable;

import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.presenters.base.BasePresenter;

/**
 * Presenter for the user's history list with paged loading, tag removal and deletion.
 */
public interface HistoryPresenter extends BasePresenter {
    void onRemoveTagClicked(long id, int position);

    /**
     * The argument is the offset of the page to fetch.
     */
    void fetchHistory(int startPosition);

    void deleteGroupUp(long id, int position);

    void onDeleteGroupUpClicked(long id, int position);

    void removeTag(long id, int position);

    void onLazyLoad();

    void removeHistoryItem(int position);

    void checkForEmptyState();

    void updateHistory();

    /**
     * The picked path, Flickr photo and Giphy URL may be null; unlike HappeningPresenter there is
     * no replaceCover flag.
     */
    void uploadImage(long statusId, boolean setAsCover, @Nullable String selectedPath,
                     @Nullable Photo selectedFlickrPhoto, @Nullable String selectedGiphyUrl);
}
