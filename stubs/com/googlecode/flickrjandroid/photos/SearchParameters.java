/*
 * Replacement for flickrj-android's SearchParameters: the tags to search for.
 */
package com.googlecode.flickrjandroid.photos;

public class SearchParameters {

    String[] tags;

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
