/*
 * Stand-in for the Google Maps MarkerOptions (not served): the icon and position of a marker,
 * which the stand-in map takes and drops.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
