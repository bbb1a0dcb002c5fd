/*
 * Holds one read-only list row about a sender's message tied to a place: sender id, status id,
 * text, image URL, interest count, timestamp, distance, place name and address. The constructor
 * sets every field once and only getters read them back. Its Item flags mark it as a plain
 * list-view row, never a section, toggle header, dismissable header or grid cell.
 */
package com.evtetia.groupup.beans;

import com.evtetia.groupup.interfaces.Item;

public class PlanningItem implements Item {
    private final String senderId;
    private final int statusId;
    private final String name;
    private final String message;
    private final String imageUrl;
    /**
     * The 0 default is always overwritten by the constructor, and there is no setter.
     */
    private long timestamp = 0;
    private final float distance;
    private final String placeName;
    private final int interestedCount;
    /**
     * The empty-string default never survives construction: the constructor assigns place_address
     * as given, so passing null leaves this null.
     */
    private String placeAddress = "";

    /**
     * Argument order differs from field order: interestedCount comes fifth, right after message,
     * and place_address is last.
     */
    public PlanningItem(String senderId, int statusId, String name, String message, int interestedCount, String imageUrl, long timestamp, float distance, String placeName, String place_address) {
        this.senderId = senderId;
        this.statusId = statusId;
        this.name = name;
        this.message = message;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
        this.distance = distance;
        this.placeName = placeName;
        this.interestedCount = interestedCount;
        this.placeAddress = place_address;
    }

    public String getSenderId(){
        return senderId;
    }

    public int getStatusId() {
        return statusId;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getDistance() {
        return distance;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

    public int getInterestedCount() {
        return interestedCount;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isSectionWithToggle() {
        return false;
    }

    @Override
    public boolean isListview() {
        return true;
    }

    @Override
    public boolean isDismissableHeader() {
        return false;
    }

    @Override
    public boolean isGridview() {
        return false;
    }
}
