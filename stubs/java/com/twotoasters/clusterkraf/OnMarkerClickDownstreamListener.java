package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for clusterkraf's OnMarkerClickDownstreamListener (com.twotoasters.clusterkraf, not
 * served): told of a tap on a marker, with the points the marker stands for.
 */
public interface OnMarkerClickDownstreamListener {
    /**
     * @return true when the tap was handled, so the click behaviour of the options is skipped
     */
    boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
