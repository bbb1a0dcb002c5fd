/*
 * Stand-in for the Google Maps SupportMapFragment (the versions with getMap() are not served):
 * shows a plain, empty view where the map would be, and hands out one GoogleMap stand-in, at
 * once or, through getMapAsync, once its view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private static final int GROUND_COLOR = 0xFFE8E4DC;

    private final GoogleMap map = new GoogleMap();

    private OnMapReadyCallback pendingCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(GROUND_COLOR);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingCallback != null) {
            pendingCallback.onMapReady(map);
            pendingCallback = null;
        }
    }

    /**
     * Never null: the stand-in map needs no view to exist.
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Hands the map to the callback once this fragment's view exists, at once if it already does.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(map);
        } else {
            // Only the latest callback waits here: a second call before the view exists replaces
            // the first, while Google Maps calls each one.
            pendingCallback = callback;
        }
    }
}
