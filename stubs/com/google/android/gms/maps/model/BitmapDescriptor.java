// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor):
// names the image of a marker or overlay (here the drawable resource id).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
