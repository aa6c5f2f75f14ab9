package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' Projection (play-services-maps, not served): between positions and the
 * map view's pixels, in the Web Mercator projection (at zoom z the world is 256 * 2^z dp wide).
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng position) {
        double world = worldSize(camera.zoom, density);
        double x = (worldX(position.longitude) - worldX(camera.target.longitude)) * world + width / 2.0;
        double y = (worldY(position.latitude) - worldY(camera.target.latitude)) * world + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom, density);
        double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / world;
        double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / world;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** 0 at longitude -180, 1 at 180. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 at the top of the world, 1 at the bottom. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
