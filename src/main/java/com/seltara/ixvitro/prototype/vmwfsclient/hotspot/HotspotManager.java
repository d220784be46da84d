/*
 * Drives hotspot display on the Google map through two clustering layers, created once the map is
 * ready: one for general hotspots and one drawn as underground ground overlays. updateHotspots
 * fetches hotspots for a region, with flags chosen by connection type, and loads them into both
 * layers; camera changes and updateHotspotMarkers then only search those layers for the visible
 * area. The zoom level picks clustered drawing, individual markers, or a cleared map with a
 * zoom-in prompt. Clustering runs on a background thread and drawing is posted to the UI thread.
 * onMapReady must come before camera events or layer calls, since the layers are null until then.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.BoundingBox;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.virginmedia.simplewifi.R;

import java.util.List;

import org.json.JSONException;

/**
 * Manages hotspots for the Map
 */
public class HotspotManager implements GoogleMap.OnCameraChangeListener, OnMapReadyCallback, HotspotFetcher.HotspotListener {

    private final Context context;

    /**
     * Both layers stay null until onMapReady. undergroundLayer is searched and clustered like the
     * main layer, but its results are drawn as translucent ground overlays rather than markers.
     */
    private QuadTreeClusterer undergroundLayer;
    private ClusterSearcher hotspotLayer;

    private final SupportMapFragment mapFragment;

    /**
     * Gates drawing in the zoomed-in branch of updateForCamera.
     */
    private boolean shouldRender = true;
    /**
     * Set while a UI-thread draw is in progress so that an overlapping draw skips its work; each
     * draw clears it again when done.
     */
    private boolean rendering = false;
    private SearchButtonController searchButtonController;
    private int clusterThreshold = 2;
    /**
     * The camera at the last redraw; a change in zoom from this value forces the next redraw.
     */
    private CameraPosition lastCameraPosition;

    /**
     * The visible area captured at the last clustered redraw; a pan whose new centre stays inside
     * it does not redraw. Only the clustered branch updates it.
     */
    private LatLngBounds visibleBounds;

    /**
     * Package-private, and null until onMapReady.
     */
    GoogleMap map;

    /**
     * getMapAsync registers this object for onMapReady. context is the fragment's activity at
     * construction time, so the fragment should be attached by then.
     */
    public HotspotManager(SupportMapFragment mapFragment) {
        this.mapFragment = mapFragment;
        mapFragment.getMapAsync(this);
        this.context = mapFragment.getActivity();
        this.searchButtonController = new SearchButtonController(this, mapFragment);
    }

    @Override
    public void onMapReady(GoogleMap map) {

        this.map = map;

        // Two separate clusterer instances over the same map, so the general and underground
        // hotspot sets are indexed and clustered independently.
        hotspotLayer = new QuadTreeClusterer(mapFragment.getActivity(), map);

        undergroundLayer = new QuadTreeClusterer(mapFragment.getActivity(), map);
    }

    @Override
    public void onCameraChange(CameraPosition position) {

        try {
            // The search button is refreshed only strictly between zoom 12 and 18, the same band
            // that draws clusters.
            if (position.zoom > 12 && position.zoom < 18) {
                searchButtonController.refreshSearchButton(position, map);
            }
            // Redraws on the first change, on any zoom change, or when the centre leaves the area
            // seen at the last clustered redraw. For example, a pan at zoom 14 that keeps the new
            // centre on the previously visible screen draws nothing.
            if (lastCameraPosition == null || lastCameraPosition.zoom != position.zoom || visibleBounds == null || (!visibleBounds.contains(position.target))) {
                updateForCamera(position, map);
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed, so the map callback never throws.
            EventLogger.logError("Hotspot Manager", "Error when map camera changed: ", ex);
        }

    }

    /**
     * Chooses by zoom. Strictly between 12 and 18 it clusters the layer contents for the visible
     * region. When the map's zoom is outside that band but the passed position's zoom is above 17,
     * it draws every hotspot individually. Otherwise, such as at zoom 10, it clears the map and
     * asks the user to zoom in. The first test reads the map's live camera, while the later one
     * reads the passed position.
     */
    private void updateForCamera(CameraPosition position, GoogleMap map) {
        // Records the map's current camera rather than the passed position; onCameraChange
        // compares the next event against it.
        lastCameraPosition = map.getCameraPosition();

        // Computed before branching because both drawing branches size their ground overlays with
        // it.
        float overLaySize = calculateOverlaySize(map);
        if (map.getCameraPosition().zoom > 12 && map.getCameraPosition().zoom < 18) {
            com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners region = toRegion(map);
            visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
            // Searches the layer loaded by updateHotspots; no fetch happens here, so the result
            // reflects only what updateHotspots last loaded.
            List<Hotspot> hotspots = queryHotspots(position, map, region);
            List<Hotspot> undergroundHotspots = undergroundLayer.search(position, map, region);
            // Only the general list is checked; when it is null, renderClusters is not started, so
            // neither layer is redrawn.
            if (hotspots != null) {
                renderClusters(position, map, hotspots, undergroundHotspots, overLaySize);
            }
            // Dismisses the activity's message bar once clusters can be shown.
            UiHelper.dismissMessageBar(mapFragment.getActivity());
        } else if (position.zoom > 17) {

            if (shouldRender) {
                com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners region = toRegion(map);
                List<Hotspot> hotspots = queryHotspots(position, map, region);
                // Hotspots are drawn at once here; renderZoomedIn then clears the map on the UI
                // thread and draws them again together with the underground overlays.
                addHotspots(map, hotspots);
                addUndergroundHotspots(map, hotspots);
                renderZoomedIn(position, map, hotspots, undergroundLayer.search(position, map, region), overLaySize);
            }
            CameraUpdateFactory.zoomTo(18);
        } else {
            // Clearing removes every marker, overlay and polyline, so the debug outline is drawn
            // after it.
            map.clear();
            drawDebugRectangles(map);
            searchButtonController.hideSearchButton();
            UiHelper.showMapMessage((MainActivity) mapFragment.getActivity(), context.getString(R.string.prompt_to_zoom_in_on_map));

        }
    }

    /**
     * Scales with the visible latitude span: 15000 times the span in degrees, plus 50. A span of
     * 0.02 degrees gives 15000 × 0.02 + 50 = 350. addGroundOverlay uses this as the overlay's
     * width and height in metres, so overlays grow as the user zooms out.
     */
    @SuppressWarnings("deprecation")
    private float calculateOverlaySize(GoogleMap map) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        float overlaySize = 15000 * (float) Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) + 50;
        EventLogger.logDebug("Hotspot Manager", "ground overlay size " + overlaySize);
        return overlaySize;
    }

    /**
     * Skipped completely when the disable_cluster_rendering resource is true. The visible region
     * is captured on the calling thread, because the map projection belongs to the UI thread. Both
     * layers are then clustered on a new thread, and the result is drawn back on the UI thread,
     * ending with the loading indicator being hidden.
     */
    @SuppressLint("NewApi")
    private void renderClusters(final CameraPosition position, final GoogleMap map, final List<Hotspot> hotspots, final List<Hotspot> undergroundHotspots, final float overlaySize) {
        if (!context.getResources().getBoolean(R.bool.disable_cluster_rendering)) {
            final com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners corners = toRegion(map);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    final ClusterResult clusters = hotspotLayer.cluster(position, map, hotspots, corners);
                    final ClusterResult undergroundClusters = undergroundLayer.cluster(position, map, undergroundHotspots, corners);
                    try {
                        // getActivity is null once the fragment is detached, which the
                        // NullPointerException catch below absorbs. The catch covers only posting
                        // the work, not the drawing itself.
                        mapFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An overlapping draw is skipped, but the flag is cleared after
                                // the block in every case.
                                if (!rendering) {
                                    rendering = true;
                                    // Clearing first removes the previous pass's markers and
                                    // overlays before the new set is added.
                                    map.clear();
                                    if (clusters != null) {
                                        // addZoomMarker picks an icon by cluster size and draws
                                        // nothing for sizes below 2.
                                        for (Cluster cluster : clusters.getClusters()) {
                                            addZoomMarker(map, cluster.getPosition(), cluster.size());
                                            EventLogger.logDebug("Hotspot Manager", "Adding a cluster at " + cluster.getPosition());
                                        }
                                    }

                                    // Underground clusters and their leftover hotspots are both
                                    // shown as the same translucent ground overlay, not as count
                                    // markers.
                                    if (undergroundClusters != null) {
                                        for (Cluster cluster : undergroundClusters.getClusters()) {
                                            addGroundOverlay(map, cluster.getPosition(), overlaySize);
                                            EventLogger.logDebug("Hotspot Manager", "Adding a cluster at " + cluster.getPosition());
                                        }

                                    }
                                    if (clusters != null && clusters.getHotspots() != null) {
                                        EventLogger.logDebug("Hotspot Manager", "HotspotList size to render" + clusters.getHotspots().size());
                                        // Hotspots the clusterer left ungrouped get their own
                                        // provider-typed marker.
                                        for (Hotspot hotspot : clusters.getHotspots()) {
                                            addTypedHotspot(map, hotspot.getPosition(), hotspot.getName(), hotspot.getProvider());
                                        }

                                    }
                                    if (undergroundClusters != null && undergroundClusters.getHotspots() != null) {
                                        EventLogger.logDebug("Hotspot Manager", "HotspotList size to render" + undergroundClusters.getHotspots().size());
                                        for (Hotspot hotspot : undergroundClusters.getHotspots()) {
                                            addGroundOverlay(map, hotspot.getPosition(), overlaySize);
                                        }
                                    }
                                    if (hotspots != null) {
                                        // Underground markers come from the full input list, not
                                        // the clustering result, so every London Underground
                                        // hotspot in view gets its pin whatever the grouping.
                                        addUndergroundHotspots(map, hotspots);
                                    }
                                }
                                rendering = false;
                                //signal that map has finished
                                UiHelper.hideMapLoading((MainActivity) mapFragment.getActivity());
                            }
                        });
                    } catch (NullPointerException ex) {
                        rendering = false;
                        EventLogger.logWarning("Hotspot Manager", "Cannot render hotspots, due to a null pointer - this can happen if the screen is rotated during rendering");
                    }

                }
            }).start();
        }
    }

    /**
     * Draws a pin for each LONDON_UNDERGROUND hotspot and ignores every other provider; a null
     * list draws nothing.
     */
    private void addUndergroundHotspots(GoogleMap map, List<Hotspot> hotspots) {
        if (hotspots != null) {
            for (Hotspot hotspot : hotspots) {
                switch (hotspot.getProvider()) {
                    case LONDON_UNDERGROUND:
                        addUndergroundMarker(map, hotspot.getPosition(), hotspot.getName());
                        break;
                }
            }
        }
    }

    /**
     * Works like renderClusters, but only the underground layer is clustered; general hotspots are
     * drawn individually after the clear. Unlike renderClusters, it does not hide the loading
     * indicator.
     */
    @SuppressLint("NewApi")
    private void renderZoomedIn(final CameraPosition position, final GoogleMap map, final List<Hotspot> hotspots, final List<Hotspot> undergroundHotspots, final float overlaySize) {
        if (!context.getResources().getBoolean(R.bool.disable_cluster_rendering)) {
            final com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners corners = toRegion(map);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ClusterResult undergroundClusters = undergroundLayer.cluster(position, map, undergroundHotspots, corners);

                    try {
                        mapFragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!rendering) {
                                    rendering = true;
                                    map.clear();
                                    if (undergroundClusters != null) {
                                        for (Cluster cluster : undergroundClusters.getClusters()) {
                                            addGroundOverlay(map, cluster.getPosition(), overlaySize);
                                            EventLogger.logDebug("Hotspot Manager", "Adding a cluster at " + cluster.getPosition());
                                        }

                                    }
                                    if (undergroundClusters != null && undergroundClusters.getHotspots() != null) {
                                        EventLogger.logDebug("Hotspot Manager", "HotspotList size to render" + undergroundClusters.getHotspots().size());
                                        for (Hotspot hotspot : undergroundClusters.getHotspots()) {
                                            addGroundOverlay(map, hotspot.getPosition(), overlaySize);
                                        }
                                    }
                                    // Both passes use the same list: addHotspots takes every
                                    // non-underground hotspot and addUndergroundHotspots the rest,
                                    // so each hotspot appears once.
                                    if (hotspots != null) {
                                        addHotspots(map, hotspots);
                                        addUndergroundHotspots(map, hotspots);
                                    }
                                }
                                rendering = false;
                            }
                        });
                    } catch (NullPointerException ex) {
                        rendering = false;
                        EventLogger.logWarning("Hotspot Manager", "Cannot render hotspots, due to a null pointer - this can happen if the screen is rotated during rendering");
                    }
                }
            }).start();

        }
    }


    /**
     * The complement of addUndergroundHotspots: every provider except LONDON_UNDERGROUND gets a
     * typed marker.
     */
    private void addHotspots(GoogleMap map, List<Hotspot> hotspots) {
        if (hotspots != null) {
            for (Hotspot hotspot : hotspots) {

                if(hotspot.getProvider() != Hotspot.Provider.LONDON_UNDERGROUND){
                    addTypedHotspot(map, hotspot.getPosition(), hotspot.getName(), hotspot.getProvider());
                }
            }
        }

    }

    /**
     * Underground hotspots get the underground icon with a fixed title and no fade; any other
     * provider gets the generic icon, titled with the provider's name, and fades in. The work is
     * posted with runOnUiThread, which runs immediately when already on the UI thread. A null
     * provider throws NullPointerException at the switch.
     */
    private void addTypedHotspot(final GoogleMap map, final LatLng position, final String name, final Hotspot.Provider provider) {
        EventLogger.logDebug("Hotspot Manager", "adding individual hotspot " + provider + " description " + name);

        switch (provider) {
            case LONDON_UNDERGROUND:
                mapFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        map.addMarker(new MarkerOptions().position(position).title("London Underground").snippet(name).icon(BitmapDescriptorFactory.fromResource(R.drawable.lupin)));
                    }
                });

                break;
            default:
                mapFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Marker marker = map.addMarker(new MarkerOptions().position(position).title(provider.toString()).snippet(name).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot)));
                        fadeIn(marker);
                    }
                });

                break;
        }
    }

    // Use a ValueAnimator to fade in (animate the marker's transparency from 0 to 1)
    private void fadeIn(final Marker marker) {
        final ValueAnimator ani = ValueAnimator.ofFloat(0.0f, 1.0f);
        ani.setDuration(650);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (Float) animation.getAnimatedValue();
                marker.setAlpha(value);
            }
        });
        ani.start();
    }

    /**
     * Sizes 2 to 9 each have their own icon. The bands 10–49, 50–99 and 100 or more share one icon
     * per band, so a cluster of 73 gets the 50 icon. Sizes below 2 add no marker. Unlike the other
     * add methods, this one calls the map directly, so it must run on the UI thread.
     */
    private void addZoomMarker(GoogleMap map, LatLng position, int count) {

        if (count == 2) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot2))));
        }
        if (count == 3) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot3))));
        }
        if (count == 4) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot4))));
        }
        if (count == 5) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot5))));
        }
        if (count == 6) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot6))));
        }
        if (count == 7) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot7))));
        }
        if (count == 8) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot8))));
        }
        if (count == 9) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot9))));
        }
        if (count < 50 && count >= 10) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot10))));
        } else if (count < 100 && count >= 50) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot50))));
        } else if (count >= 100) {
            fadeIn(map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.vhotspot100))));
        }
    }

    /**
     * Draws the same pin as the underground case of addTypedHotspot, without a fade.
     */
    private void addUndergroundMarker(final GoogleMap map, final LatLng position, final String name) {
        mapFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                map.addMarker(new MarkerOptions().position(position).title("London Underground").snippet(name).icon(BitmapDescriptorFactory.fromResource(R.drawable.lupin)));
            }
        });
    }

    /**
     * Centres the point image on position, with width and height both bufferSize metres, at 40%
     * transparency.
     */
    @SuppressWarnings("deprecation")
    private void addGroundOverlay(final GoogleMap map, final LatLng position, final float bufferSize) {
        mapFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                map.addGroundOverlay(new GroundOverlayOptions().image(BitmapDescriptorFactory.fromResource(R.drawable.vpostcode_point)).position(position, bufferSize, bufferSize).transparency(0.40f));
            }
        });
    }

    /**
     * Runs only when the show_map_debug_rectangles resource is true. It draws a closed outline of
     * a 0.25-degree square centred on the camera target, so a target at latitude 51.5 spans 51.375
     * to 51.625.
     */
    private void drawDebugRectangles(GoogleMap map) {
        if (context.getResources().getBoolean(R.bool.show_map_debug_rectangles)) {
            LatLng inner = new LatLng(map.getCameraPosition().target.latitude + (0.25 / 2), map.getCameraPosition().target.longitude + (0.25 / 2));
            LatLng pos = new LatLng(map.getCameraPosition().target.latitude - (0.25 / 2), map.getCameraPosition().target.longitude - (0.25 / 2));
            BoundingBox bb = new BoundingBox(pos.longitude, inner.longitude, pos.latitude, inner.latitude);
            map.addPolyline(new PolylineOptions().add(inner).add(bb.getNorthWest()).add(pos).add(bb.getSouthEast()).add(inner));
        }

    }

    /**
     * Converts the visible bounds to a BoundingBox, passing west longitude, east longitude, south
     * latitude and north latitude in that order. It reads the map projection, so callers must be
     * on the UI thread.
     */
    public static com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners toRegion(GoogleMap map) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        return new BoundingBox(bounds.southwest.longitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.northeast.latitude);
    }

    /**
     * Returns null until onMapReady has supplied the map.
     */
    public LatLngCorners getCurrentRegion() {
        if (map != null) {
            return toRegion(map);

        }
        return null;
    }

    /**
     * Searches the locally loaded hotspot layer only; throws NullPointerException if called before
     * onMapReady.
     */
    public List<Hotspot> queryHotspots(CameraPosition position, GoogleMap map, LatLngCorners corners) {

        return hotspotLayer.search(position, map, corners);
    }

    /**
     * Clears both layers before fetching, so if the fetch throws JSONException the layers stay
     * empty. An empty result raises the no-hotspots alert, while a null one does not; the same
     * list then loads both layers.
     */
    public void updateHotspots(LatLngCorners corners) throws JSONException {
        searchButtonController.hideSearchButton();
        hotspotLayer.clear();
        undergroundLayer.clear();

        List<Hotspot> hotspots = fetchHotspots(corners);
        if(hotspots != null &&  hotspots.size() < 1) {
            UiHelper.showAlertFromBackground(mapFragment.getActivity(), context.getString(R.string.alert_no_hotspots_title),
                    context.getString(R.string.alert_no_hotspots_message));
        }
        hotspotLayer.addHotspots(hotspots);

        // The underground layer is loaded from the same full list as the general one.
        undergroundLayer.addVirginHotspots(hotspots);
    }

    /**
     * The connection type decides only the mobileOnly flag: MOBILE passes true, while every other
     * type and an unknown (null) type pass false. myDataBalanceIsCritical is true in every branch.
     */
    private List<Hotspot> fetchHotspots(LatLngCorners corners) throws JSONException {
        DeviceSetup.ConnectionType connectionType = DeviceSetup.getInstance().getConnectionType(context);
        List<Hotspot> hotspots;
        if (connectionType != null) {

            switch (connectionType) {
                case MOBILE:
                    hotspots = new HotspotFetcher(this).fetchHotspots(mapFragment.getActivity(), corners.getSouthWest().latitude, corners.getSouthWest().longitude, corners.getNorthEast().latitude, corners.getNorthEast().longitude, true, true);
                    break;
                case MEDIA:
                    hotspots = new HotspotFetcher(this).fetchHotspots(mapFragment.getActivity(), corners.getSouthWest().latitude, corners.getSouthWest().longitude, corners.getNorthEast().latitude, corners.getNorthEast().longitude, true, false);
                    break;
                default:
                    hotspots = new HotspotFetcher(this).fetchHotspots(mapFragment.getActivity(), corners.getSouthWest().latitude, corners.getSouthWest().longitude, corners.getNorthEast().latitude, corners.getNorthEast().longitude, true, false);
                    break;
            }
        } else {
            hotspots = new HotspotFetcher(this).fetchHotspots(mapFragment.getActivity(), corners.getSouthWest().latitude, corners.getSouthWest().longitude, corners.getNorthEast().latitude, corners.getNorthEast().longitude, true, false);
        }

        return hotspots;
    }

    public List<Hotspot> queryUndergroundHotspots(CameraPosition position, GoogleMap map, LatLngCorners corners) {
        return undergroundLayer.search(position, map, corners);
    }

    public void resetSearchButton() {
        searchButtonController.resetSearchButton();
    }

    /**
     * Does nothing before the map is ready. When the layer search returns null, renderClusters
     * never runs to hide the loading indicator, so it is hidden here instead.
     */
    public void updateHotspotMarkers(MainActivity activity, LatLngCorners corners) throws JSONException {
        if (map != null) {
            CameraPosition position = map.getCameraPosition();
            List<Hotspot> hotspots = queryHotspots(position, map, corners);
            List<Hotspot> undergroundHotspots = undergroundLayer.search(position, map, corners);
            float calculateOverlaySize = calculateOverlaySize(map);
            if (hotspots != null) {
                searchButtonController.refreshSearchButton(position, map);
                renderClusters(position, map, hotspots, undergroundHotspots, calculateOverlaySize);
            } else {
                UiHelper.hideMapLoading(activity);
            }
        }
    }

}
