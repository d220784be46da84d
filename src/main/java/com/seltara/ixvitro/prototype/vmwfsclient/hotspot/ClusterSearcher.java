/*
 * Declares a hotspot index for a map: grouping hotspots into clusters for a camera view, listing
 * hotspots in a rectangle, emptying it, and loading hotspots.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners;

import java.util.List;

public interface ClusterSearcher {
    /**
     * Camera position, map and corner rectangle are passed together, so an implementation may
     * choose the area from any of them.
     */
    ClusterResult cluster(CameraPosition cameraPosition, GoogleMap map, List<Hotspot> hotspots, LatLngCorners cameraRectangle);
    List<Hotspot> search(CameraPosition cameraPosition, GoogleMap map, LatLngCorners cameraRectangle);
    void clear();
    void addHotspots(List<Hotspot> hotspots);
}
