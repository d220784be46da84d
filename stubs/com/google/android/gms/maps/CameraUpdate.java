// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate): a camera
// move, worked out against the map's current camera and viewport when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, Projection viewport);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current, Projection viewport) {
        return move.apply(current, viewport);
    }
}
