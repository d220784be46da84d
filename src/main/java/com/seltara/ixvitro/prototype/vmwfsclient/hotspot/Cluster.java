/*
 * Groups hotspots under one map position, kept in insertion order; the position is set at creation
 * and can be replaced later without touching the members.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// A list of hotspots with a position
public class Cluster implements Iterable<Hotspot> {

    private List<Hotspot> items = new ArrayList<>();
    private LatLng position;

    public Cluster(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void add(Hotspot hotspot) {
        items.add(hotspot);
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<Hotspot> iterator() {
        // Returns the backing list's own iterator, so removing through it removes from the
        // cluster.
        return items.iterator();
    }
}
