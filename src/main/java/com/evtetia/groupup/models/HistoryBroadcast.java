/*
 * Model for one broadcast entry in a history list, which reports TYPE_BROADCAST through
 * HistoryItem. Besides the broadcast's data, it owns two list adapters. A TaggedUsersAdapter is
 * built once in the constructor from the invitees. An ImageCarouselAdapter is created lazily the
 * first time carousel items are set or added. Both adapters are stored in fields and reached
 * through getters, so each lives as long as the model object.
 */
package com.evtetia.groupup.models;

import android.support.annotation.Nullable;

import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.interfaces.HistoryItem;
import com.evtetia.groupup.ui.adapters.ImageCarouselAdapter;
import com.evtetia.groupup.ui.adapters.TaggedUsersAdapter;

import java.util.ArrayList;

public class HistoryBroadcast implements HistoryItem {

    private long statusId;
    /**
     * Starts as an empty list, so addCarouselItem works before any setCarouselItems call;
     * setCarouselItems may replace it with null, which addCarouselItem then handles.
     */
    private ArrayList<ImageCarouselItem> carouselItems = new ArrayList<>();
    /**
     * liked starts false and senderAvatarTimestamp starts at 0 because the constructor takes
     * neither; isPublic has no setter, so it keeps the constructor's value.
     */
    boolean liked = false;
    boolean isCurrent;

    private String senderId;
    private String senderFirstName;
    private String senderLastName;
    private long senderAvatarTimestamp;

    private String activity;
    private long eventTimestamp;
    private String placeName;
    private double placeLat;
    private double placeLng;
    private String placePhotoRefId;
    private String imageUrl;
    /**
     * Null until the first carousel call, which is why getCarouselAdapter is marked Nullable.
     */
    private ImageCarouselAdapter carouselAdapter;
    private TaggedUsersAdapter adapter;
    private ArrayList<User> invitees;
    boolean isPublic = false;

    /**
     * imageUrl and placePhotoRefId have no setters, so they keep the values passed here;
     * beginTimestamp is stored as eventTimestamp.
     */
    public HistoryBroadcast(long statusId, String senderId, @Nullable String senderFirstName, @Nullable String
            senderLastName, String activity, long beginTimestamp, String placeName, double placeLat, double
            placeLng, String placePhotoRefId, String imageUrl, ArrayList<User> invitees, boolean isCurrent, boolean isPublic) {
        this.statusId = statusId;
        this.senderId = senderId;
        this.senderFirstName = senderFirstName;
        this.senderLastName = senderLastName;
        this.activity = activity;
        this.eventTimestamp = beginTimestamp;
        this.placeName = placeName;
        this.placeLat = placeLat;
        this.placeLng = placeLng;
        this.placePhotoRefId = placePhotoRefId;
        this.imageUrl = imageUrl;
        this.invitees = invitees;
        this.isCurrent = isCurrent;
        this.isPublic = isPublic;
        // The tagged-users adapter is built only here, from the invitees list passed in;
        // setInvitees later changes the field but not this adapter.
        adapter = new TaggedUsersAdapter(invitees);
    }

    public long getStatusId() {
        return statusId;
    }

    public void setStatusId(long statusId) {
        this.statusId = statusId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    @Nullable
    public String getSenderFirstName() {
        return senderFirstName;
    }

    public void setSenderFirstName(@Nullable String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    @Nullable
    public String getSenderLastName() {
        return senderLastName;
    }

    public void setSenderLastName(@Nullable String senderLastName) {
        this.senderLastName = senderLastName;
    }

    public long getSenderAvatarTimestamp() {
        return senderAvatarTimestamp;
    }

    public void setSenderAvatarTimestamp(long senderAvatarTimestamp) {
        this.senderAvatarTimestamp = senderAvatarTimestamp;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public double getPlaceLat() {
        return placeLat;
    }

    public void setPlaceLat(double placeLat) {
        this.placeLat = placeLat;
    }

    public double getPlaceLng() {
        return placeLng;
    }

    public void setPlaceLng(double placeLng) {
        this.placeLng = placeLng;
    }

    @Nullable
    public ArrayList<User> getInvitees() {
        return invitees;
    }

    public void setInvitees(ArrayList<User> invitees) {
        this.invitees = invitees;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setIsCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getPlacePhotoRefId() {
        return placePhotoRefId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Nullable
    public ImageCarouselAdapter getCarouselAdapter() {
        return carouselAdapter;
    }

    /**
     * When the adapter already exists it is given the new list and notified, so it shows the
     * list set here.
     */
    public void setCarouselItems(ArrayList<ImageCarouselItem> carouselItems) {
        this.carouselItems = carouselItems;
        if (carouselAdapter != null) {
            carouselAdapter.setCarouselItems(carouselItems);
        } else {
            // Lazy creation uses the statusId held at that moment, so a setStatusId call made
            // afterwards does not reach the adapter.
            carouselAdapter = new ImageCarouselAdapter(statusId, R.layout.item_history_carousel_image,
                    R.layout.item_history_carousel_add_photo);
            carouselAdapter.setCarouselItems(carouselItems);
        }
    }

    /**
     * Appends one item. The list is created if it is null. An existing adapter is only notified,
     * while a missing adapter is created and given the list. For example, with two items and an
     * adapter already present, the list grows to three and the adapter is told its data changed.
     */
    public void addCarouselItem(ImageCarouselItem carouselItem) {
        if (carouselItems == null) {
            carouselItems = new ArrayList<>();
        }
        carouselItems.add(carouselItem);
        if (carouselAdapter != null) {
            carouselAdapter.notifyDataSetChanged();
        } else {
            carouselAdapter = new ImageCarouselAdapter(statusId, R.layout.item_history_carousel_image,
                    R.layout.item_history_carousel_add_photo);
            carouselAdapter.setCarouselItems(carouselItems);
        }
    }

    @Nullable
    public ArrayList<ImageCarouselItem> getCarouselItems() {
        return carouselItems;
    }

    @Override
    public int getType() {
        return TYPE_BROADCAST;
    }

    public TaggedUsersAdapter getTaggedUsersAdapter() {
        return adapter;
    }

    public boolean isPublic() { return isPublic; }
}
