package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for clusterkraf's MarkerOptionsChooser (com.twotoasters.clusterkraf, not served): the
 * app's choice of icon, title and snippet for the marker of a cluster or a single point.
 */
public abstract class MarkerOptionsChooser {
    public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
