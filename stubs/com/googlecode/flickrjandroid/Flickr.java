/*
 * Replacement for flickrj-android's Flickr entry point (the library is not served and Flickr can't
 * be reached): gives the PhotosInterface, whose search asks the backend replacement. The key and
 * secret are not needed there.
 */
package com.googlecode.flickrjandroid;

import com.googlecode.flickrjandroid.photos.PhotosInterface;

public class Flickr {

    private final PhotosInterface photosInterface = new PhotosInterface();

    public Flickr(String apiKey, String sharedSecret, REST transport) {
    }

    public PhotosInterface getPhotosInterface() {
        return photosInterface;
    }
}
