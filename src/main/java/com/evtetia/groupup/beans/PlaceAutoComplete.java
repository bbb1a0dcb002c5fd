/*
 * Holds one place result as a suggestion item. The constructor fixes the name, address,
 * coordinates as strings, a photo reference and an optional photo url; the JSON detail can be set
 * later. getLocation parses the coordinates only when it is called. toString returns the name for
 * display in text widgets.
 */
package com.evtetia.groupup.beans;

import android.support.annotation.Nullable;

import com.evtetia.groupup.constants.SuggestionEnum;
import com.evtetia.groupup.interfaces.SuggestionItem;
import com.google.android.gms.maps.model.LatLng;

/**
 * A place found by the places text search: for the place picker and as a #place mention.
 */
public class PlaceAutoComplete implements SuggestionItem {

    private final String name;
    private final String address;
    /**
     * Kept as text and parsed on every getLocation call, so a null or non-numeric value makes that
     * call throw.
     */
    private final String lat;
    private final String lng;
    private final String photoReference;
    private final String photoUrl;
    /** The raw place JSON, sent as the mention's detail. */
    private String commentJson;

    public PlaceAutoComplete(String name, String address, String lat, String lng, String photoReference,
                             @Nullable String photoUrl) {
        this.name = name;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.photoReference = photoReference;
        this.photoUrl = photoUrl;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Builds a new LatLng on each call; for example, lat "40.5" and lng "-3.7" give LatLng(40.5,
     * -3.7).
     */
    public LatLng getLocation() {
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }

    public String getPhotoReference() {
        return photoReference;
    }

    public String getCommentJson() {
        return commentJson;
    }

    /**
     * Null until this setter is called.
     */
    public void setCommentJson(String commentJson) {
        this.commentJson = commentJson;
    }

    @Override
    public SuggestionEnum getSuggestionType() {
        return SuggestionEnum.PLACE;
    }

    /**
     * The text an AutoCompleteTextView puts in the field when the place is picked.
     */
    @Override
    public String toString() {
        return name;
    }
}
