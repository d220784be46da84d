/*
 * A thin adapter that forwards a hotspot request for a map area to the services-layer fetcher and
 * returns its list unchanged.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import android.app.Activity;

import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;

import java.util.List;

import org.json.JSONException;

/**
 *
 *
 * Handles the retrieval of hotspot information
 *
 *
 */
public class HotspotFetcher{


    private final HotspotListener listener;

    public HotspotFetcher(HotspotListener listener)
    {
        this.listener = listener;

    }


    public List<Hotspot> fetchHotspots(Activity activity, double southWestLat, double southWestLng, double northEastLat, double northEastLng, boolean myDataBalanceIsCritical, boolean mobileOnly) throws JSONException {

        // Passes the north-east corner before the south-west one. Because of the cast, any
        // activity that is not a MainActivity fails with ClassCastException.
        return com.seltara.ixvitro.prototype.vmwfsclient.services.api.HotspotFetcher.fetchForMap((MainActivity)activity, northEastLat, northEastLng, southWestLat, southWestLng, myDataBalanceIsCritical, mobileOnly);

    }
    public interface HotspotListener {

    }


}
