// Stand-in for Google Play services maps (com.google.android.gms.maps.Projection): Web Mercator
// geometry of a camera over a viewport of a given size in density-independent pixels (a world
// 256 * 2^zoom wide), giving the region the map shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final CameraPosition camera;
    private final double widthDp;
    private final double heightDp;
    private final float density;

    Projection(CameraPosition camera, double widthDp, double heightDp, float density) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.density = density;
    }

    static double x(double lng) {
        return (lng + 180.0) / 360.0;
    }

    static double y(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double lng(double x) {
        return x * 360.0 - 180.0;
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /**
     * Bearing and tilt are ignored, so the region is always a north-up rectangle, whereas Play
     * services gives a rotated or trapezoid region for a rotated or tilted camera.
     */
    private LatLng at(double dx, double dy) {
        double world = 256.0 * Math.pow(2, camera.zoom);
        double px = x(camera.target.longitude) + dx / world;
        double py = y(camera.target.latitude) + dy / world;
        return new LatLng(lat(Math.max(0, Math.min(1, py))), lng(px));
    }

    public VisibleRegion getVisibleRegion() {
        double hw = widthDp / 2;
        double hh = heightDp / 2;
        LatLng nearLeft = at(-hw, hh);
        LatLng nearRight = at(hw, hh);
        LatLng farLeft = at(-hw, -hh);
        LatLng farRight = at(hw, -hh);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(nearLeft, farRight));
    }

    CameraPosition fit(LatLngBounds bounds, int paddingPx) {
        double padding = paddingPx / density;
        double w = Math.max(1, widthDp - 2 * padding);
        double h = Math.max(1, heightDp - 2 * padding);
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double spanX = Math.max(east - west, 1e-9);
        double spanY = Math.max(south - north, 1e-9);
        double zoom = Math.min(Math.log(w / (256.0 * spanX)), Math.log(h / (256.0 * spanY))) / Math.log(2);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        LatLng centre = new LatLng(lat((north + south) / 2), lng((west + east) / 2));
        return new CameraPosition(centre, (float) zoom, 0f, 0f);
    }
}
