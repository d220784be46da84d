package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.BoundingBox;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.virginmedia.simplewifi.R;

import java.util.ArrayList;
import java.util.List;

public class QuadTreeClusterer implements ClusterSearcher {

    private final LatLng northEast;
    private final LatLng southWest;
    private final Clusterer clusterer;
    private final GoogleMap map;
    /**
     * Static, so every new instance replaces the activity seen by all instances and their
     * background threads.
     */
    private static Activity activity;

    public QuadTreeClusterer(Activity activity, GoogleMap map) {
        // The tree covers latitude 48 to 60 and longitude -6 to 2.6. These bounds stay fixed for
        // the instance's lifetime.
        this.northEast = new LatLng(60.0, 2.6);
        this.southWest = new LatLng(48.0, -6.0);
        this.clusterer = new PointQuadTree(new BoundingBox(southWest.longitude, northEast.longitude, southWest.latitude, northEast.latitude));
        this.activity = activity;
        this.map = map;
    }

    /**
     * Find the visible rectangle corner points from the map.
     *
     * @param map the map whose visible region is used
     *
     * @return the area to search
     */
    public static LatLngCorners visibleSearchArea(GoogleMap map) {
        CameraPosition cameraPosition = map.getCameraPosition();

        LatLngBounds searchBounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLngCorners boundingBox = null;

        // Anything below 2 degrees is enough to justify using the visible region. If this is not
        // the case then a default search radius will be used.
        boolean useVisibleRegion = Math.abs(searchBounds.southwest.longitude - searchBounds.northeast.longitude) < 2.0;
        // With the 0.1 degree padding on each side, a view 1 degree wide becomes a search area 1.2
        // degrees wide.
        if (useVisibleRegion) {
            // Quad Tree uses X for longitude and Y for latitude
            // If the markers are bunched too tightly then the Quad Tree won't recognise any visible markers are in the search area
            // So we add some padding to the search area so we are more likely to be find any actual visible markers in the search area
            double minX = searchBounds.southwest.longitude - 0.1;
            double maxX = searchBounds.northeast.longitude + 0.1;
            double minY = searchBounds.southwest.latitude - 0.1;
            double maxY = searchBounds.northeast.latitude + 0.1;
            boundingBox = new BoundingBox(minX, maxX, minY, maxY);
        } else {
            boundingBox = searchAreaAround(cameraPosition);
        }
        return boundingBox;
    }

    /**
     * This is a 0.1 degree square centred on the camera target. For example, a target longitude of
     * -0.1 gives -0.15 to -0.05.
     */
    public static LatLngCorners searchAreaAround(CameraPosition cameraPosition) {
        double northlatitude = cameraPosition.target.latitude + 0.05;
        double eastlongitude = cameraPosition.target.longitude + 0.05;
        double southlatitude = cameraPosition.target.latitude - 0.05;
        double westlongitude = cameraPosition.target.longitude - 0.05;

        LatLng northEast = new LatLng(northlatitude, eastlongitude);
        LatLng southWest = new LatLng(southlatitude, westlongitude);

        return new BoundingBox(southWest.longitude, northEast.longitude, southWest.latitude, northEast.latitude);
    }

    private ClusterResult buildClusters(final LatLngCorners searchRect) {
        List<Hotspot> hotspotList = new ArrayList<>();

        // The search area is split into a 5x7 grid
        // We then search the rectangles that are formed with i and j iterating over this grid
        // The rectangle is defined by the minimum and maximum values of the hypotheticalX and hypotheticalY and their associated 'side' of the rectangle

        double xRectangleSide = (searchRect.getNorthEast().longitude - searchRect.getNorthWest().longitude) / 6.0;            // Length of a side of the hypothetical rectangle
        // Latitude reuses the longitude step, so the rows cover 7/6 of the rectangle's width in
        // latitude whatever its height.
        double yRectangleSide = xRectangleSide;

        List<Cluster> clusterList = new ArrayList<>();

        // Number of squares in the hypothetical grid square
        final int xSlots = 6;
        final int ySlots = 8;

        // Search the x direction
        for (int i = 1; i < xSlots; i++) {
            // Search the y direction
            for (float j = 0.5f; j < ySlots - 1; j++) {
                // Define the hypothetical rectangle

                double hypotheticalCentreX = searchRect.getSouthWest().longitude + (i * xRectangleSide);
                // i runs from 1 to 5 and j from 0.5 to 6.5, giving 35 cells. For a rectangle 0.6
                // degrees wide the side is 0.1, so columns span 0.05 to 0.55 degrees east of the
                // south-west corner and rows span 0 to 0.7 degrees north.
                double hypotheticalCentreY = searchRect.getSouthWest().latitude + (j * yRectangleSide);
                LatLng hypotheticalCentrePoint = new LatLng(hypotheticalCentreY, hypotheticalCentreX);
                // Each cell queries the tree separately. With the debug flag on, that draws one
                // rectangle and opens one dialog per cell.
                BoundingBox hypotheticalRect = new BoundingBox(hypotheticalCentrePoint.longitude - xRectangleSide / 2, hypotheticalCentrePoint.longitude + xRectangleSide / 2, hypotheticalCentrePoint.latitude - yRectangleSide / 2, hypotheticalCentrePoint.latitude + yRectangleSide / 2);

                // Search the quad tree
                List<Hotspot> hotpotFound = searchHotspots(map, hypotheticalRect);

                Cluster cluster = new Cluster(hypotheticalCentrePoint);
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                // A cell with two or more hits only forms a cluster if at least two remain after
                // London Underground hotspots are dropped. Otherwise the cell adds nothing to
                // either list.
                if (hotpotFound.size() > 1) {
                    for (Hotspot hotspot : hotpotFound) {
                        // Don't allow London Underground hotspots into the cluster
                        if (hotspot.getProvider() != Hotspot.Provider.LONDON_UNDERGROUND) {
                            cluster.add(hotspot);
                            boundsBuilder.include(hotspot.getPosition());
                        }
                    }
                    // Requiring two members also guarantees the bounds builder has points, since
                    // build() throws when nothing was included.
                    if(cluster.size() > 1) {
                        // Calculate a new cluster centre based on the location of the hotspots in the cluster
                        LatLng centerPoint = boundsBuilder.build().getCenter();

                        if (centerPoint != null) {
                            cluster.setPosition(centerPoint);
                        }

                        // Add to the list of clusters
                        clusterList.add(cluster);

                        EventLogger.logDebug("Quad Tree", "Added cluster of size " + cluster.size());
                    }
                } else if (hotpotFound.size() == 1) {
                    // A lone hotspot is returned unclustered, including a London Underground one.
                    hotspotList.add(hotpotFound.get(0));
                }
            }
        }

        EventLogger.logDebug("Quad Tree", "HotspotList size " + hotspotList.size());
        return new ClusterResult(clusterList, hotspotList);
    }

    /**
     * This is half the size of searchAreaAround: a 0.05 degree square around the camera target.
     */
    public static LatLngCorners smallSearchAreaAround(CameraPosition cameraPosition) {
        double northlatitude = cameraPosition.target.latitude + 0.025;
        double eastlongitude = cameraPosition.target.longitude + 0.025;
        double southlatitude = cameraPosition.target.latitude - 0.025;
        double westlongitude = cameraPosition.target.longitude - 0.025;

        LatLng northEast = new LatLng(northlatitude, eastlongitude);
        LatLng southWest = new LatLng(southlatitude, westlongitude);

        return new BoundingBox(southWest.longitude, northEast.longitude , southWest.latitude, northEast.latitude);
    }

    private void showDebugRectangle(GoogleMap map, LatLngCorners rect) {
        if (activity.getResources().getBoolean(R.bool.show_map_debug_rectangles)) {
            // Draw rectangle around the area being searched - defined in rect
            map.addPolyline(new PolylineOptions()
                    .add(rect.getNorthEast())
                    .add(rect.getNorthWest())
                    .add(rect.getSouthWest())
                    .add(rect.getSouthEast())
                    .color(Color.BLUE)
                    .add(rect.getNorthEast()));
            String text = "Searching in Rect  - NE " + rect.getNorthEast() + ", NW " + rect.getNorthWest() + ", SW " + rect.getSouthWest() + ", SE " + rect.getSouthEast();
            UiHelper.showAlertDialog(activity, "Search rectangle ", text);
        }
    }

    @Override
    public ClusterResult cluster(CameraPosition cameraPosition, GoogleMap map, List<Hotspot> hotspots, LatLngCorners cameraCorners) {
        ClusterResult result = null;
        // Clusters can't be built without a camera position, map and hotspot list
        if(cameraPosition == null || map == null || hotspots == null) {
            EventLogger.logWarning("Quad Tree", "Either the camera position, map, or hotspot list is null. So we can't generate clusters");
        } else {
            result = buildClusters(cameraCorners);
        }
        return result;
    }

    /**
     * The map argument is unused; debug drawing goes to the map passed to the constructor.
     */
    public List<Hotspot> searchHotspots(GoogleMap map, LatLngCorners searchRect) {
        List<Hotspot> hotpotFound;
        synchronized (clusterer) {
            hotpotFound = clusterer.search(searchRect);
        }
        showDebugRectangle(this.map, searchRect);
        return hotpotFound;
    }

    @Override
    public List<Hotspot> search(CameraPosition cameraPosition, GoogleMap map, LatLngCorners cameraCorners) {
        EventLogger.logDebug("Quad Tree", "The camera position is " + cameraPosition + " so the initial starting search area is " + cameraCorners);

        List<Hotspot> hotpotFound;
        synchronized (clusterer) {
            hotpotFound = clusterer.search(cameraCorners);
        }
        showDebugRectangle(this.map, cameraCorners);

        return hotpotFound;
    }

    @Override
    public void clear() {
        // Empties the tree, so hotspots must be added again before searches return anything.
        synchronized (clusterer) {
            clusterer.clear();
        }
    }

    @Override
    public void addHotspots(List<Hotspot> hotspots) {
        // Virgin home hotspots are skipped here; they only enter the tree through
        // addVirginHotspots.
        addNonVirginHotspotsInBackground(hotspots);
    }

    public void addVirginHotspots(List<Hotspot> hotspots) {
        addVirginHotspotsInBackground(hotspots);
    }

    /**
     * The method lock only covers starting the thread. The inserts and the marker refresh run later
     * on that thread; each insert holds the tree's lock, so inserts from separate calls interleave.
     */
    public synchronized void addNonVirginHotspotsInBackground(final List<Hotspot> hotspots) {
        if(hotspots != null) {
            new Thread(new Runnable() {
                public void run() {
                    for (Hotspot hotspot : hotspots) {
                        if(hotspot.getProvider() != Hotspot.Provider.VIRGIN_HOME_HOTSPOT) {
                            synchronized (clusterer) {
                                clusterer.addItem(hotspot.scaled());
                            }
                        }
                    }
                    // Check this is being called on main activity
                    if (activity.getClass().getSimpleName().contentEquals("MainActivity")) {
                        ((MainActivity) activity).updateHotspotMarkersOnUi();
                    }
                }
            }).start();
        }
    }

        /**
         * This mirrors the method above but keeps only Virgin home hotspots.
         */
        public synchronized void addVirginHotspotsInBackground(final List<Hotspot> hotspots) {
        if(hotspots != null) {
            new Thread(new Runnable() {
                public void run() {
                    for (Hotspot hotspot : hotspots) {
                        if (hotspot.getProvider() == Hotspot.Provider.VIRGIN_HOME_HOTSPOT) {
                            synchronized (clusterer) {
                                clusterer.addItem(hotspot.scaled());
                            }
                        }
                    }
                    // Check this is being called on main activity
                    if (activity.getClass().getSimpleName().contentEquals("MainActivity")) {
                        ((MainActivity) activity).updateHotspotMarkersOnUi();
                    }
                }
            }).start();
        }
    }
}
