/*
 * Replacement for flickrj-android's OAuth: a type only; the app never signs in to Flickr.
 */
package com.googlecode.flickrjandroid.oauth;

public class OAuth {
}
