/*
 * Stand-in for the Google Maps CameraUpdateFactory (not served): builds the camera moves the app uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Position and zoom are not kept.
        return new CameraUpdate();
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate();
    }
}
