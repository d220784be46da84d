/*
 * Lets the user type a place name, geocodes it on a background thread and moves the map there,
 * then has the main activity reload hotspots for the new area. search reads the text field and
 * starts geocode, which appends ", UK" and asks the platform Geocoder for up to 30 matches. The
 * first match goes to moveToLocation, which animates the camera to zoom 15 and asks MainActivity
 * to save and refresh hotspots around that position. The map arrives later through onMapReady, so
 * camera moves are skipped until then, and every toast and view change is posted to the UI thread
 * because results come back off it.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.fragments.SearchFragment;
import com.virginmedia.simplewifi.R;

import java.io.IOException;
import java.util.List;

public class MapSearchManager implements OnMapReadyCallback
{
    private SupportMapFragment mapFragment;
    /**
     * Null until the map fragment calls onMapReady; moveToLocation checks it before animating.
     */
    private GoogleMap map;

    /**
     * Holds the MainActivity given to the constructor; moveToLocation casts it back, so it must
     * stay a MainActivity.
     */
    Activity activity;

    public MapSearchManager(final MainActivity context, SupportMapFragment mapFragment)
    {
        this.mapFragment = mapFragment;
        // Registers this object as the map callback; the map itself is delivered later through
        // onMapReady.
        mapFragment.getMapAsync(this);
        activity = context;
    }

    /**
     * Called from the geocoding thread, so the toast and the logged event are posted to the UI
     * thread; it covers both a null result list and an empty one.
     */
    private void showNoResults(final String s)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(activity, "We found no results for " + s, Toast.LENGTH_LONG).show();
                EventLogger.logCrashlyticsEvent(activity, "Map Search Manager", "Map search used, but no results were returned");
            }
        });
    }

    /**
     * Used only for the IOException path, when the geocoder lookup itself fails rather than
     * returning nothing.
     */
    private void showNotFound(final String s)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(activity, "Unable to find " + s, Toast.LENGTH_LONG).show();

                EventLogger.logCrashlyticsEvent(activity, "Map Search Manager", "Map search used, but the requested location could not be found");
            }
        });
    }

    /**
     * geocode returns at once after starting its thread, so the keyboard is hidden and the results
     * list dismissed before any match arrives; an empty field starts no lookup but still hides the
     * keyboard.
     */
    public void search()
    {
        EditText locationEditText = (EditText) activity.findViewById(R.id.LocationEditText);

        if (locationEditText != null)
        {
            String locationName = locationEditText.getText().toString();
            geocode(locationName);

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(locationEditText.getWindowToken(), 0);
            dismissSearchResults();
        }
        else
        {
            // Reached when the current layout has no LocationEditText.
            Log.e("Map Search Manager", "The map couldn't perform a location search");
        }
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        this.map = map;
    }

    /**
     * May be called from any thread. The camera position is built here and also feeds
     * searchAreaAround, so hotspots for the target are saved and refreshed even when the map is
     * not ready yet.
     */
    public void moveToLocation(final LatLng location, final String name)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Toast.makeText(activity, "Moving to " + name, Toast.LENGTH_LONG).show();

                final CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location)
                    .zoom(15f)
                    .build();

                if (map != null)
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                MainActivity toMoveTo = ((MainActivity) activity);
                // Saving the hotspots for the new area comes before refreshHotspotData, so the
                // refresh can see the new area's data.
                toMoveTo.saveHotspotsInBackground(QuadTreeClusterer.searchAreaAround(cameraPosition), activity);
                toMoveTo.refreshHotspotData();
                toMoveTo.clearSearchResults();
                dismissSearchResults();

                EventLogger.logCrashlyticsEvent(activity, "Map Search Manager", "Map search used to move to a new location");
            }
        });
    }

    /**
     * Skips an empty query. The blocking Geocoder call runs on a new thread; for example "Leeds"
     * is sent as "Leeds, UK" with a limit of 30 results.
     */
    void geocode(final String query)
    {
        if (! query.equals(""))
        {
            Context context = activity;

            new Thread(new Runnable() {

                @Override
                public void run() {
                    Geocoder geoCoder = new Geocoder(context);

                    List<Address> addressList;

                    try
                    {
                        addressList = geoCoder.getFromLocationName(query
                                + ", UK", 30);

                        // A null list is treated the same as no matches.
                        if (addressList == null)
                        {
                            showNoResults(query);
                            return;
                        }

                        EventLogger.logDebug("Map Search Manager", "Location search results : " + addressList.toString());

                        // The first result is taken as the best match
                        Address sourceAddress = addressList.get(0);

                        LatLng position = new LatLng(sourceAddress.getLatitude(), sourceAddress.getLongitude());

                        // Passes the typed query, not the matched address, so the toast reads
                        // "Moving to" followed by what the user typed.
                        moveToLocation(position, query);
                    }
                    catch (IOException e)
                    {
                        Log.e("Map Search Manager", "Error: IO Exception. Unable to find address", e);
                        showNotFound(query);
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        // An empty result list makes get(0) throw, which lands here and shows the
                        // same no-results toast as a null list.
                        Log.e("Map Search Manager", "Error: Index out of bounds. No results returned", e);
                        showNoResults(query);
                    }
                }
            }).start();
        }
    }

    /**
     * Looks up the fragment tagged "searchResults" in the activity's fragment manager and closes
     * it; does nothing if it is not showing.
     */
    public void dismissSearchResults() {
        SearchFragment searchResultsList = (SearchFragment) activity.getFragmentManager().findFragmentByTag("searchResults");
        if (searchResultsList != null) searchResultsList.close();
    }
}
