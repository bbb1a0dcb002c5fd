/*
 * Replacement for flickrj-android's REST transport (the library is not served and Flickr can't be
 * reached): only a token object; PhotosInterface makes the HTTP call itself.
 */
package com.googlecode.flickrjandroid;

import javax.xml.parsers.ParserConfigurationException;

public class REST {

    public REST() throws ParserConfigurationException {
    }
}
