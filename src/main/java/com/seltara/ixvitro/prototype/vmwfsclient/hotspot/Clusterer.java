/*
 * A spatial index of Point2D items: items are added singly, queried by corner rectangle, or
 * cleared together.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners;

import java.util.List;

public interface Clusterer<T extends Point2D> {
    List<Hotspot> search(LatLngCorners searchBounds);
    void clear();
    void addItem(T item);
}
