/*
 * Replacement for flickrj-android's PhotoList: a page of search hits.
 */
package com.googlecode.flickrjandroid.photos;

import java.util.ArrayList;

public class PhotoList extends ArrayList<Photo> {
}
