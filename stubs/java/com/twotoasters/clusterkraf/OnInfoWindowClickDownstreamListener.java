package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for clusterkraf's OnInfoWindowClickDownstreamListener (com.twotoasters.clusterkraf, not
 * served): told of a tap on the info window of a marker, with the points the marker stands for.
 */
public interface OnInfoWindowClickDownstreamListener {
    /**
     * @return true when the tap was handled, so the cluster's own info window behaviour is skipped
     */
    boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
