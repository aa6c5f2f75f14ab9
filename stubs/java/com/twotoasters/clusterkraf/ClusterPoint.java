package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for clusterkraf's ClusterPoint (com.twotoasters.clusterkraf, not served): input points
 * that lie so close together on the screen that one marker stands for them all, at their mean
 * position.
 */
public class ClusterPoint {
    private final List<InputPoint> points = new ArrayList<>();

    ClusterPoint(InputPoint first) {
        points.add(first);
    }

    void add(InputPoint point) {
        points.add(point);
    }

    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int index) {
        return points.get(index);
    }

    public LatLng getMapPosition() {
        double latitude = 0;
        double longitude = 0;
        for (InputPoint point : points) {
            latitude += point.getMapPosition().latitude;
            longitude += point.getMapPosition().longitude;
        }
        return new LatLng(latitude / points.size(), longitude / points.size());
    }

    LatLngBounds getBoundsOfInputPoints() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (InputPoint point : points) {
            builder.include(point.getMapPosition());
        }
        return builder.build();
    }
}
