/*
 * Holds one GroupUp row of a mixed feed and the two adapters the row binds to its views. The
 * constructor fixes the status data; counts, likers, comments and heart state change afterwards.
 * The tagged-users adapter is built once in the constructor over the invitees list that addInvitee
 * appends to. The first setCarouselItems or addCarouselItem call builds the carousel adapter, and
 * later calls reuse it, passing it the new list or a change notice. isFooter and isBroadcastAlert
 * let the feed tell this row from other rows.
 */
package com.evtetia.groupup.beans;

import android.support.annotation.Nullable;

import com.evtetia.groupup.R;
import com.evtetia.groupup.interfaces.HappeningItem;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.ui.adapters.ImageCarouselAdapter;
import com.evtetia.groupup.ui.adapters.TaggedUsersAdapter;

import java.util.ArrayList;

/**
 * A GroupUp card of the Friends feed (and the status of the detail screen). Like HistoryBroadcast,
 * it keeps its own carousel and tagged-user adapters so each card keeps its views' state.
 */
public class BroadcastAlertItem implements HappeningItem {

    /**
     * Also given to the carousel adapter when createCarouselAdapter builds it.
     */
    private final long statusId;
    private final User sender;
    private final String message;
    private String imageUrl;
    private final String placeName;
    /** Start time in seconds. */
    private final long timestamp;
    private final float distance;
    private final long updated;
    private final double placeLat;
    private final double placeLng;
    private final int broadcastSource;
    private final int read;
    private boolean hearted;

    private int rsvpStatus;
    private long timeCreated;
    /**
     * Starts empty, but setLikersArray may store null, which is why addLiker checks before adding.
     */
    private ArrayList<String> likersArray = new ArrayList<>();
    private int likeCount;
    private int commentCount;
    private ArrayList<String> commentArray = new ArrayList<>();
    /**
     * Final and created before the constructor body runs, so the tagged-users adapter and
     * addInvitee always work on the same list.
     */
    private final ArrayList<User> invitees = new ArrayList<>();
    private int inviteCount;
    private final TaggedUsersAdapter taggedUsersAdapter;

    private ArrayList<ImageCarouselItem> carouselItems = new ArrayList<>();
    /**
     * Created lazily by setCarouselItems or addCarouselItem; null until one of them runs.
     */
    private ImageCarouselAdapter carouselAdapter;

    public BroadcastAlertItem(long statusId, User sender, String message, String imageUrl, String placeName,
                              long timestamp, float distance, long updated, double placeLat, double placeLng,
                              int broadcastSource, int read, int heartValue) {
        this.statusId = statusId;
        this.sender = sender;
        this.message = message;
        this.imageUrl = imageUrl;
        // A null is turned into "" once, here, so no reader has to check for null.
        this.placeName = placeName != null ? placeName : "";
        this.timestamp = timestamp;
        this.distance = distance;
        this.updated = updated;
        this.placeLat = placeLat;
        this.placeLng = placeLng;
        this.broadcastSource = broadcastSource;
        this.read = read;
        // Only exactly 1 counts; for example, heartValue 0, 2 or -1 all give false.
        this.hearted = heartValue == 1;
        this.taggedUsersAdapter = new TaggedUsersAdapter(invitees);
    }

    public long getStatusId() {
        return statusId;
    }

    public User getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Never null; "" when the GroupUp has no place.
     */
    public String getPlaceName() {
        return placeName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getBroadcastSource() {
        return broadcastSource;
    }

    public boolean isHearted() {
        return hearted;
    }

    public void setIsHearted(boolean hearted) {
        this.hearted = hearted;
    }

    public void setRsvpStatus(int rsvpStatus) {
        this.rsvpStatus = rsvpStatus;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public ArrayList<String> getLikersArray() {
        return likersArray;
    }

    /**
     * Stores the caller's list itself, so later addLiker calls append to that same list.
     */
    public void setLikersArray(ArrayList<String> likersArray) {
        this.likersArray = likersArray;
    }

    public void addLiker(String liker) {
        if (likersArray == null) {
            likersArray = new ArrayList<>();
        }
        likersArray.add(liker);
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public ArrayList<String> getCommentArray() {
        return commentArray;
    }

    public void setCommentArray(ArrayList<String> commentArray) {
        this.commentArray = commentArray;
    }

    public void addInvitee(User invitee) {
        invitees.add(invitee);
    }

    public int getInviteCount() {
        return inviteCount;
    }

    public void setInviteCount(int inviteCount) {
        this.inviteCount = inviteCount;
    }

    public TaggedUsersAdapter getTaggedUsersAdapter() {
        return taggedUsersAdapter;
    }

    @Nullable
    public ArrayList<ImageCarouselItem> getCarouselItems() {
        return carouselItems;
    }

    /**
     * If an adapter already exists, the new list is passed to it. On the first call the adapter is
     * built over this list instead.
     */
    public void setCarouselItems(ArrayList<ImageCarouselItem> carouselItems) {
        this.carouselItems = carouselItems;
        if (carouselAdapter != null) {
            carouselAdapter.setCarouselItems(carouselItems);
        } else {
            createCarouselAdapter();
        }
    }

    public void addCarouselItem(ImageCarouselItem carouselItem) {
        // Recovers from a null stored by setCarouselItems. For example, after
        // setCarouselItems(null), adding one item leaves a list holding that one item.
        if (carouselItems == null) {
            carouselItems = new ArrayList<>();
        }
        carouselItems.add(carouselItem);
        // An adapter that already exists only gets a change notice. If there is none yet, the
        // adapter is built now over the list that already holds this item.
        if (carouselAdapter != null) {
            carouselAdapter.notifyDataSetChanged();
        } else {
            createCarouselAdapter();
        }
    }

    @Nullable
    public ImageCarouselAdapter getCarouselAdapter() {
        return carouselAdapter;
    }

    /**
     * Called only while carouselAdapter is null, so each item ends up with exactly one adapter.
     * The adapter takes this item's statusId, the happening-image item type and the add-photo
     * layout.
     */
    private void createCarouselAdapter() {
        carouselAdapter = new ImageCarouselAdapter(statusId, ImageCarouselAdapter.HAPPENING_IMAGE_ITEM,
                R.layout.item_history_carousel_add_photo);
        carouselAdapter.setCarouselItems(carouselItems);
    }

    /**
     * Fixed answers that a feed of mixed HappeningItem rows uses to pick this row's view type:
     * never a footer, always a broadcast alert.
     */
    @Override
    public boolean isFooter() {
        return false;
    }

    @Override
    public boolean isBroadcastAlert() {
        return true;
    }
}
