/*
 * Stand-in for the Google Maps CameraUpdate (not served): a camera move, which the stand-in map
 * takes and drops.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
