/*
 * Holds one named hotspot and its provider, and gives its location both as a LatLng and as Point2D
 * coordinates with x as longitude.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import com.google.android.gms.maps.model.LatLng;

public class Hotspot implements Point2D {

    private final LatLng position;

    /**
     * LatLng clamps latitude and wraps longitude, so Hotspot(95, 190, ...) has position (90, -170)
     * while getY and getX return 95 and 190.
     */
    private double longitude;

    private double latitude;

    private String name;

    private Provider provider;

    public Hotspot(double posLat, double posLong, String name, Provider provider) {
        // x is the longitude, y is the latitude
        this.position = new LatLng(posLat, posLong);
        this.longitude = posLong;
        this.latitude = posLat;
        this.name = name;
        this.provider = provider;
    }

    public LatLng getPosition() {
        return position;
    }

    @Override
    public double getX() {
        return longitude;
    }

    @Override
    public double getY() {
        return latitude;
    }

    /**
     * Returns this same instance unscaled, so an index stores the hotspot itself.
     */
    @Override
    public Point2D scaled() {
        return this;
    }

    public String getName() {
        return name;
    }

    public Provider getProvider() {
        return provider;
    }

    public enum Provider {
        LONDON_UNDERGROUND,
        VIRGIN_HOME_HOTSPOT,
        ARQIVA,
        CLOUD;
    }
}
