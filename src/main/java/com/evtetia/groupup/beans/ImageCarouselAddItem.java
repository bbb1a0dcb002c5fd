/*
 * A carousel item subtype with no extra state; only its class marks the add-photo tile.
 */
package com.evtetia.groupup.beans;

/**
 * The add-photo tile at the end of a carousel.
 */
public class ImageCarouselAddItem extends ImageCarouselItem {

    public ImageCarouselAddItem(String url) {
        super(url);
    }
}
