// Stand-in for Google Play services maps (com.google.android.gms.maps.model.GroundOverlay).
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private final GroundOverlayOptions options;

    /**
     * It only reads back its build options and has no remove() or setters, unlike Play services.
     */
    public GroundOverlay(GroundOverlayOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getLocation();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public float getTransparency() {
        return options.getTransparency();
    }
}
