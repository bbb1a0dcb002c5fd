/*
 * Replacement for flickrj-android's Photo: one search hit, with the URL of its medium-size image
 * and, when the search told it, that image's size.
 */
package com.googlecode.flickrjandroid.photos;

public class Photo {

    private final String mediumUrl;
    private final Size mediumSize;

    Photo(String mediumUrl, Size mediumSize) {
        this.mediumUrl = mediumUrl;
        this.mediumSize = mediumSize;
    }

    public String getMediumUrl() {
        return mediumUrl;
    }

    /**
     * Null when the size is not known.
     */
    public Size getMediumSize() {
        return mediumSize;
    }
}
