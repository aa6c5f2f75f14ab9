package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for clusterkraf (com.twotoasters.clusterkraf, which no registry serves): puts the input
 * points on the map, grouping the points that lie within the pixel distance of a cluster's first
 * point into one marker, and groups them again whenever the camera has moved. A tap on a single
 * point's marker opens its info window, a tap on a cluster's marker zooms to its points; a tap on
 * an info window goes to the app's downstream listener.
 */
public class Clusterkraf {
    private final GoogleMap map;
    private final Options options;
    private final Map<Marker, ClusterPoint> markers = new LinkedHashMap<>();
    private ArrayList<InputPoint> points;
    /** The single point whose info window is open, opened again after the points are regrouped. */
    private InputPoint shownPoint;

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        this.points = points;
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                showClusters();
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return markerClicked(marker);
            }
        });
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                ClusterPoint cluster = markers.get(marker);
                if (cluster != null && options.onInfoWindowClickDownstreamListener != null) {
                    options.onInfoWindowClickDownstreamListener.onInfoWindowClick(marker, cluster);
                }
            }
        });
        showClusters();
    }

    /** Shows these points instead of the former ones. */
    public void replace(ArrayList<InputPoint> points) {
        this.points = points;
        showClusters();
    }

    /** Takes all markers off the map. */
    public void clear() {
        points = new ArrayList<>();
        removeMarkers();
    }

    private boolean markerClicked(Marker marker) {
        ClusterPoint cluster = markers.get(marker);
        if (cluster == null) {
            return false;
        }
        if (cluster.size() == 1 && options.singlePointClickBehavior == Options.SinglePointClickBehavior.SHOW_INFO_WINDOW) {
            shownPoint = cluster.getPointAtOffset(0);
            marker.showInfoWindow();
        } else if (cluster.size() > 1 && options.clusterClickBehavior == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
            shownPoint = null;
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBoundsOfInputPoints(), options.pixelDistanceToJoinCluster));
        }
        return true;
    }

    private void showClusters() {
        InputPoint reopen = shownPoint;
        removeMarkers();
        for (ClusterPoint cluster : cluster()) {
            MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
            if (options.markerOptionsChooser != null) {
                options.markerOptionsChooser.choose(markerOptions, cluster);
            }
            Marker marker = map.addMarker(markerOptions);
            markers.put(marker, cluster);
            if (cluster.size() == 1 && cluster.getPointAtOffset(0) == reopen) {
                shownPoint = reopen;
                marker.showInfoWindow();
            }
        }
    }

    /** Groups the points near the visible map, each to the first cluster whose first point is close enough. */
    private List<ClusterPoint> cluster() {
        Projection projection = map.getProjection();
        Point centre = projection.toScreenLocation(map.getCameraPosition().target);
        int halfWidth = centre.x;
        int halfHeight = centre.y;
        double marginX = halfWidth * 2 * options.expandBoundsFactor;
        double marginY = halfHeight * 2 * options.expandBoundsFactor;
        List<ClusterPoint> clusters = new ArrayList<>();
        List<Point> anchors = new ArrayList<>();
        long distance = (long) options.pixelDistanceToJoinCluster * options.pixelDistanceToJoinCluster;
        for (InputPoint point : points) {
            Point screen = projection.toScreenLocation(point.getMapPosition());
            if (screen.x < -marginX || screen.x > 2 * halfWidth + marginX || screen.y < -marginY || screen.y > 2 * halfHeight + marginY) {
                continue;
            }
            ClusterPoint joined = null;
            for (int i = 0; i < clusters.size() && joined == null; i++) {
                long dx = screen.x - anchors.get(i).x;
                long dy = screen.y - anchors.get(i).y;
                if (dx * dx + dy * dy <= distance) {
                    joined = clusters.get(i);
                }
            }
            if (joined != null) {
                joined.add(point);
            } else {
                clusters.add(new ClusterPoint(point));
                anchors.add(screen);
            }
        }
        return clusters;
    }

    private void removeMarkers() {
        shownPoint = null;
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
    }
}
