/*
 * Longitude/latitude box used to test points, hotspots and other boxes against an area, and to
 * give its corners and center as map LatLng values. Throughout, x is longitude and y is latitude.
 * All fields are final, so a box never changes after construction.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo;

import com.google.android.gms.maps.model.LatLng;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.Hotspot;

public class BoundingBox implements LatLngCorners {


    public final double west;
    public final double south;
    public final double east;
    public final double north;
    public final double centerLng;
    public final double centerLat;

    /**
     * Argument order is min x, max x, min y, max y. For example, (-1, 1, 50, 52) gives west -1,
     * east 1, south 50, north 52 and center (lat 51, lng 0). No check is made that min is below
     * max.
     */
    public BoundingBox(double minx, double maxx, double miny, double maxy) {
        this.west = minx;
        this.south = miny;
        this.east = maxx;
        this.north = maxy;
        this.centerLng = (minx + maxx) / 2;
        this.centerLat = (miny + maxy) / 2;
    }

    /**
     * Edges are inclusive, so a point lying on the border counts as inside.
     */
    public boolean contains(double x, double y) {
        return this.west <= x && x <= this.east
                && this.south <= y && y <= this.north;
    }

    /**
     * Uses strict comparisons, so boxes that only share an edge do not intersect, even though
     * contains counts edges as inside.
     */
    public boolean intersects(double minx, double maxx, double miny,
                              double maxy) {
        return minx < this.east && this.west < maxx && miny < this.north
                && this.south < maxy;
    }

    public boolean intersects(BoundingBox box) {
        return intersects(box.west, box.east, box.south, box.north);
    }

    public boolean contains(BoundingBox bBox) {
        return (bBox.west >= this.west) && (bBox.east <= this.east)
                && (bBox.south >= this.south) && (bBox.north <= this.north);
    }

    /**
     * Uses the hotspot's x and y as longitude and latitude.
     */
    public boolean contains(Hotspot hotspot) {
        return contains(hotspot.getX(), hotspot.getY());
    }
    @Override
    public LatLng getNorthEast() {
        return new LatLng(north, east);
    }

    @Override
    public LatLng getSouthWest() {
        return new LatLng(south, west);
    }

    @Override
    public LatLng getNorthWest() {
        return new LatLng(north, west);
    }

    @Override
    public LatLng getSouthEast() {
        return new LatLng(south, east);
    }

    @Override
    public LatLng getCenter() {
        return new LatLng(centerLat, centerLng);
    }

    @Override
    public String describe() {
        return "SW " + getSouthWest() + ", NE " + getNorthEast();
    }
}
