/*
 * Stand-in for the Google Maps GoogleMap (the versions with SupportMapFragment.getMap() are not
 * served, and nothing renders a map here). It draws nothing and keeps nothing: the markers, camera
 * moves and settings that the app sends are taken and dropped, so the code that drives it runs.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    /**
     * Returns nothing here; Google Maps returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
    }

    public void clear() {
    }

    public void moveCamera(CameraUpdate update) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }
}
