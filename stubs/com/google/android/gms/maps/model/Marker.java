// Stand-in for Google Maps' Marker (Play services): a marker placed on the map, with its info window.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {
    private final MarkerOptions options;
    private final Runnable onChange;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by the map's addMarker; onChange redraws the map. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public void showInfoWindow() {
        // Other markers' windows stay shown and there is no hideInfoWindow, whereas on the real
        // map showing one info window closes any other.
        infoWindowShown = true;
        onChange.run();
    }

    public void remove() {
        removed = true;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public boolean isRemoved() {
        return removed;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public Bitmap getIcon() {
        return options.icon == null ? null : options.icon.bitmap;
    }
}
