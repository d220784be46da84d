/*
 * Decides whether the map's search-here button is visible by asking the manager's two layers for
 * hotspots in the current region. refreshSearchButton runs that check on a new thread and then
 * decrements retryCount, so the button can appear only after two checks have counted down since
 * construction or the last resetSearchButton. Show and hide are posted to the activity's UI thread
 * and look the button up by id each time.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.virginmedia.simplewifi.R;

import java.util.List;

/**
 * Handles the visibility of the Search Here button for a given map
 */
public class SearchButtonController {
    private final HotspotManager hotspotManager;
    private final SupportMapFragment mapFragment;
    /**
     * Counts down once per finished check, and the button may appear only once it is below 1. It
     * is decremented under the instance lock but read without it in updateSearchButton.
     */
    private volatile int retryCount = 2;

    public SearchButtonController(HotspotManager hotspotManager, SupportMapFragment mapFragment) {

        this.hotspotManager = hotspotManager;
        this.mapFragment = mapFragment;
    }

    /**
     * Shows the button only when both layers return nothing for the region and the counter is
     * already below 1; any other outcome hides it.
     */
    private void updateSearchButton(GoogleMap map, CameraPosition position, com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners region) {
        List<Hotspot> hotspots = hotspotManager.queryHotspots(position, map, region);
        List<Hotspot> undergroundHotspots = hotspotManager.queryUndergroundHotspots(position, map, region);
        if (hotspots.size() == 0 && undergroundHotspots.size() == 0 && retryCount < 1) {
            showSearchButton((MainActivity) mapFragment.getActivity());
        } else {
            hideSearchButtonOnUi((MainActivity) mapFragment.getActivity());
        }
    }

    /**
     * Posted to the UI thread because the view must be changed there; a missing activity or button
     * makes the call do nothing.
     */
    private static void showSearchButton(final MainActivity activity) {
        EventLogger.logDebug("Search Here button", "showMapHotspotSearchButtonCalled");
        if(activity != null) {
            activity
                    .runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Button searchButton = (Button) activity
                                    .findViewById(R.id.updateMapButton);
                            if (searchButton != null) {
                                searchButton.setVisibility(View.VISIBLE);
                                searchButton.setClickable(true);
                            }
                        }
                    });
        }
    }

    /**
     * INVISIBLE keeps the button's layout space while hiding it, and clickability is turned off so
     * it cannot be tapped.
     */
    private static void hideSearchButtonOnUi(final MainActivity activity) {
        EventLogger.logDebug("Search Here button", "hideMapHotspotSearchButtonCalled");
        if(activity != null) {
            activity
                    .runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Button searchButton = (Button) activity
                                    .findViewById(R.id.updateMapButton);
                            if (searchButton != null) {
                                searchButton.setVisibility(View.INVISIBLE);
                                searchButton.setClickable(false);
                            }
                        }
                    });
        }
    }

    public void hideSearchButton() {
        hideSearchButtonOnUi((MainActivity) mapFragment.getActivity());
    }


    /**
     * A null position does nothing. The region is read here, on the calling thread, because it
     * comes from the map projection; the layer queries then run on a new thread.
     */
    public void refreshSearchButton(final CameraPosition position, final GoogleMap map) {
        if (position != null) {
            final com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners region = hotspotManager.getCurrentRegion();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateSearchButton(map, position, region);
                    // volatile alone would not make the decrement atomic, so the lock keeps
                    // concurrent checks from losing a count.
                    synchronized (SearchButtonController.this) {
                        retryCount--;
                    }
                }
            }).start();


        }
    }

    /**
     * Restarts the two-check countdown and hides the button.
     */
    public void resetSearchButton() {
        synchronized (this) {
            this.retryCount = 2;
        }
        hideSearchButton();
    }
}
