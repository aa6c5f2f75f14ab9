package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (play-services-maps, not served): a marker that
 * GoogleMap.addMarker put on the map; the map shows it and its info window.
 */
public final class Marker {
    private final MarkerOptions options;
    private final Owner owner;
    private boolean infoWindowShown;

    /** What the map does when a marker's info window opens or closes or the marker goes. */
    public interface Owner {
        void markerChanged(Marker marker);

        void markerRemoved(Marker marker);
    }

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, Owner owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        owner.markerChanged(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        owner.markerChanged(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.markerRemoved(this);
    }
}
