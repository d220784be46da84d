/*
 * Declares the corner, center and text accessors that a map area such as BoundingBox exposes as
 * LatLng values.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngCorners {
    LatLng getNorthEast();
    LatLng getSouthWest();
    LatLng getNorthWest();
    LatLng getSouthEast();
    LatLng getCenter();
    String describe();
}
