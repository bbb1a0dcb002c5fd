/*
 * The base carousel entry, holding one image url that never changes after construction; subclasses
 * mark special tiles.
 */
package com.evtetia.groupup.beans;

/**
 * An image of a GroupUp's carousel.
 */
public class ImageCarouselItem {

    private final String url;

    public ImageCarouselItem(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
