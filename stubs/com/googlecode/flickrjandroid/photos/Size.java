/*
 * Replacement for flickrj-android's Size: the pixel size of one rendition of a photo.
 */
package com.googlecode.flickrjandroid.photos;

public class Size {

    private final int width;
    private final int height;

    Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
