// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Polyline).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
    }

    public List<LatLng> getPoints() {
        // Returns the stored list itself, so changes made to it change this polyline, whereas the
        // Maps library's getPoints returns a copy of the vertices.
        return points;
    }

    public int getColor() {
        return color;
    }
}
