/*
 * Contract for the presenter behind creating or editing a broadcast. It holds the draft's
 * activity, time, place, visibility, invitee map and audience flags. It also exposes sending a new
 * status, or updating an existing one by id, with an optional image taken from a local path,
 * Flickr or Giphy.
 */
package com.evtetia.groupup.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.google.android.gms.maps.model.LatLng;
import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.presenters.base.BasePresenter;
import com.evtetia.groupup.ui.activities.GroupUpMain;

public interface  NewBroadcastPresenter extends BasePresenter {

    void getPhrases();

    void onActivityChanged(String s);

    void onGroupUpTimeChanged(long time);

    void onTimeDialogSetUp();

    void setAvailAll(boolean availAll);

    void setFriendsAll(boolean friendsAll);

    void setPrevAll(boolean prevAll);

    void setMyFriendsBoolean(boolean myFriendsBoolean);

    LatLng getStatusPlaceLocation();

    void onPlaceChanged(String placeName, String placeAddress, LatLng latLng, String placeRefId);

    ArrayMap<String, UserItem> getInviteeMap();

    void onVisibilityChanged(boolean isVisible);

    String getPlaceName();

    String getPlaceAddress();

    String getPlacePhotoReference();

    String getSelectedActivity();

    long getGroupUpTime();

    boolean getGroupUpVisibility();

    boolean isAvailAll();
    boolean isFriendsAll();
    boolean isPrevAll();
    boolean isMyFriendsBoolean();
    boolean isLikeAll();

    void setLikeAll(boolean likeAll);

    void setInviteeMap(ArrayMap<String, UserItem> inviteeMap);

    void loadPollRecipients();

    void onCreationCanceled();

    /**
     * Any of the three image sources may be null, and replaceCover travels alongside them.
     */
    void sendStatus(@Nullable String selectedPath, @Nullable Photo selectedFlickrPhoto, @Nullable String selectedGiphyUrl, boolean replaceCover);

    void updateStatus(long statusId);

    /**
     * The picked path, Flickr photo and Giphy URL may be null. replaceCover marks a new cover.
     */
    void updateStatus(@NonNull long statusId, @Nullable String selectedPath, @Nullable Photo selectedFlickrPhoto, @Nullable String selectedGiphyUrl, @Nullable GroupUpMain.StatusUpdateListener updateListener, boolean replaceCover);

    void setBlastId(long blastId);
}
