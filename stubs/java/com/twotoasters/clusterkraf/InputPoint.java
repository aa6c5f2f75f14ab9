package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for clusterkraf's InputPoint (com.twotoasters.clusterkraf, which no registry serves): a
 * position to put on the map, with the app's object for it.
 */
public class InputPoint {
    private final LatLng mapPosition;
    private final Object tag;

    public InputPoint(LatLng mapPosition, Object tag) {
        this.mapPosition = mapPosition;
        this.tag = tag;
    }

    public LatLng getMapPosition() {
        return mapPosition;
    }

    public Object getTag() {
        return tag;
    }
}
