/*
 * Stand-in for the Google Maps UiSettings (not served): takes the switches the app sets.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /**
     * The switch is ignored.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
