package com.twotoasters.clusterkraf;

/**
 * Stand-in for clusterkraf's Options (com.twotoasters.clusterkraf, not served): how close points
 * must be to join a cluster, how far outside the visible map points still get markers, what a tap
 * on a marker or an info window does, and the app's marker chooser and info window listener. The
 * stand-in does not animate, so the animation durations change nothing.
 */
public class Options {
    /** What a tap on a single point's marker does. */
    public enum SinglePointClickBehavior {
        SHOW_INFO_WINDOW
    }

    /** What a tap on a cluster's marker does. */
    public enum ClusterClickBehavior {
        ZOOM_TO_BOUNDS
    }

    /** What a tap on a cluster's info window does. */
    public enum ClusterInfoWindowClickBehavior {
        NO_OP
    }

    int pixelDistanceToJoinCluster = 100;
    double expandBoundsFactor = 0.5;
    SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.SHOW_INFO_WINDOW;
    ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
    ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = ClusterInfoWindowClickBehavior.NO_OP;
    MarkerOptionsChooser markerOptionsChooser;
    OnInfoWindowClickDownstreamListener onInfoWindowClickDownstreamListener;

    public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
        this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
    }

    public void setZoomToBoundsAnimationDuration(int zoomToBoundsAnimationDuration) {
    }

    public void setShowInfoWindowAnimationDuration(int showInfoWindowAnimationDuration) {
    }

    /** Points farther outside the visible map than this share of its size get no marker. */
    public void setExpandBoundsFactor(double expandBoundsFactor) {
        this.expandBoundsFactor = expandBoundsFactor;
    }

    public void setSinglePointClickBehavior(SinglePointClickBehavior singlePointClickBehavior) {
        this.singlePointClickBehavior = singlePointClickBehavior;
    }

    public void setClusterClickBehavior(ClusterClickBehavior clusterClickBehavior) {
        this.clusterClickBehavior = clusterClickBehavior;
    }

    public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior) {
        this.clusterInfoWindowClickBehavior = clusterInfoWindowClickBehavior;
    }

    public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
        this.markerOptionsChooser = markerOptionsChooser;
    }

    public void setOnInfoWindowClickDownstreamListener(OnInfoWindowClickDownstreamListener listener) {
        this.onInfoWindowClickDownstreamListener = listener;
    }
}
