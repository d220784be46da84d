/*
 * Downloads the hotspots inside a map bounding box from a JSON endpoint and turns each
 * GeoJSON-style feature into a Hotspot. fetch builds the query URL, sends an HTTP GET and hands
 * the response stream to parseHotspots. Parsing walks the root object, the features array, each
 * feature, and its geometry and properties through nested helpers that share one JsonReader, so
 * each must consume exactly its own tokens in order. fetch turns any failure before parsing into
 * HotspotDataException, and fetchForMap catches that, alerts the user on the main activity and
 * returns null. Features with an unrecognised provider type are dropped.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.services.api;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.Hotspot;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.exceptions.HotspotDataException;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.virginmedia.simplewifi.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import java.net.HttpURLConnection;

public class HotspotFetcher {

    public static List<Hotspot> fetch(Context context, double north, double east, double south, double west,
            boolean myDataBalanceIsCritical, boolean mobileOnly) throws HotspotDataException {
        // specify the map bounding box to the hotspots endpoint
        int responseCode = -1;
        String request = null;
        HttpURLConnection conn = null;
        try {
            
            // The resource string is followed directly by the critical-balance flag; north 51.5,
            // east -0.1, south 51.4, west -0.2 append &ne=51.5,-0.1&sw=51.4,-0.2.
            request = context.getString(R.string.map_hotspots) + myDataBalanceIsCritical + "&mobileOnly=" + mobileOnly +
                    "&ne=" + north + "," + east + "&sw=" + south + "," + west;


            URL url = new URL(request);

            EventLogger.logDebug("Discover Map Hotspots", "Opening a connection to " +
                    url + " maps discover api");
            // openConnection does not send anything yet; getResponseCode below performs the
            // request.
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");

            // kept for the failure log
            responseCode = conn.getResponseCode();

            // getInputStream throws for error status codes, which sends control to the outer
            // catch.
            InputStreamReader in = new InputStreamReader((conn.getInputStream()));

            JsonReader jsonReader = new JsonReader(in);
            // parse hotspots
            try {
                // On success the finally blocks still close the reader and disconnect before the
                // list is returned.
                return parseHotspots(jsonReader);
            } catch (IOException ex) {
                // no hotspots data
                EventLogger.logWarning("Discover Map Hotspots", "Error processing map data response");
            } finally {
                // After a parse IOException control falls through to return null instead of
                // throwing; an IOException from close itself reaches the outer catch.
                jsonReader.close();
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a network error, is logged together with
            // the request and status code (-1 if none was read) and rethrown as
            // HotspotDataException.
            EventLogger.logError("Discover Map Hotspots", "IO Exception", e);
            EventLogger.logDebug("Discover Map Hotspots", "Response code for " +
                    request + " is " + responseCode);

            throw new HotspotDataException("Unfortunately we could not get hotspot data at this time");

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached only when parsing failed after a successful connection.
        return null;
    }

    /**
     * Iterates over the GeoJSON data and creates a collection of loaded hotspots
     * which it returns.
     * @param reader JSON reader
     */
    public static List<Hotspot> parseHotspots(JsonReader reader) throws IOException {
        List<Hotspot> hotspots = new ArrayList<>();

        // Begin the hotspots
        reader.beginObject();

        // parseFeatures reads names until the root object is exhausted, so this body runs once for
        // a non-empty root.
        while (reader.hasNext()) {
            hotspots = parseFeatures(reader);
        }
        // End the hotspots
        reader.endObject();

        return hotspots;
    }

    public static List<Hotspot> fetchForMap(MainActivity mainActivity, double north, double east, double south, double west,
            boolean myDataBalanceIsCritical, boolean mobileOnly) {
        // Stays null on failure, and that null is what the caller gets back.
        List<Hotspot> hotspots = null;
        try {
            hotspots = HotspotFetcher.fetch(mainActivity, north, east, south, west, myDataBalanceIsCritical, mobileOnly);
        } catch (HotspotDataException e) {
            Log.e("Discover Map Hotspots", "Error", e);
            // On failure the user sees an alert and a toast, and the map's loading indicator is
            // hidden.
            UiHelper.showAlertFromBackground(
                    mainActivity,
                    mainActivity.getString(R.string.alert_unable_to_update_hotspots_title),
                    mainActivity.getString(R.string.alert_unable_to_update_hotspots_message));
            UiHelper.showToastOnUiThread(mainActivity, mainActivity.getString(R.string.map_info_not_available));
            UiHelper.hideMapLoading(mainActivity);
        }
        // Logs the list's string form, or null after a failure.
        EventLogger.logDebug("Discover Map Hotspots", "html :" + hotspots);
        return hotspots;
    }

    public static List<Hotspot> parseFeatures(JsonReader reader) throws IOException {
        List<Hotspot> hotspots = new ArrayList<Hotspot>();
        // The token is peeked once, so the END_DOCUMENT test reflects the position before the
        // loop; hasNext ends the loop at the root object's close.
        JsonToken token = reader.peek();
        while (true) {
            if (reader.hasNext() && token != JsonToken.END_DOCUMENT) {

                String name = reader.nextName();
                // Only the features array is parsed; every other root member is skipped.
                if (name.contentEquals("features")) {
                    reader.beginArray();
                    // parseFeature reads every element of the array itself, so this loop runs once
                    // and keeps its list; an empty array gives an empty list.
                    while (reader.hasNext()) {
                        hotspots = parseFeature(reader);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            } else {
                break;
            }
        }
        return hotspots;
    }

    private static List<Hotspot> parseFeature(JsonReader reader) throws IOException {

        List<Hotspot> hotspots = new ArrayList<Hotspot>();

        // Each pass reads one feature object; the loop ends at the array's close.
        while (reader.hasNext()) {

            String type;

            reader.beginObject();
            String name = null;
            LatLng latlng = null;
            // These are reset for each feature, so values never carry over from one feature to the
            // next.
            String[] properties = null;

            while (reader.hasNext()) {
                name = reader.nextName();

                if (name.contentEquals("type")) {
                    // The feature type is read only to move past it and is not used.
                    type = reader.nextString();
                } else if (name.contentEquals("geometry")) {

                    reader.beginObject();

                    // parseGeometry consumes every member of the geometry object, so this loop
                    // runs once.
                    while (reader.hasNext()) {
                        latlng = parseGeometry(reader);
                    }

                    reader.endObject();

                } else if (name.contentEquals("properties")) {

                    reader.beginObject();

                    // parseProperties consumes every member of the properties object, so this loop
                    // also runs once.
                    while (reader.hasNext()) {
                        properties = parseProperties(reader);
                    }

                    reader.endObject();

                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();

            // properties[0] holds the provider type and properties[1] the display name, as set by
            // parseProperties.
            switch (properties[0]) {
            // Each known provider string maps to one Hotspot.Provider; matching is case-sensitive,
            // so lu instead of LU is skipped.
            case "LU":
                hotspots.add(new Hotspot(latlng.latitude, latlng.longitude, properties[1], Hotspot.Provider.LONDON_UNDERGROUND));
                EventLogger.logDebug("Discover Map Hotspots", "new Hotspot : " + properties[1] + ", " + properties[0]);
                break;

            case "TheCloud":
                hotspots.add(new Hotspot(latlng.latitude, latlng.longitude, properties[1], Hotspot.Provider.CLOUD));
                EventLogger.logDebug("Discover Map Hotspots", "new Hotspot : " + properties[1] + ", " + properties[0]);
                break;

            case "Home":
                hotspots.add(new Hotspot(latlng.latitude, latlng.longitude, properties[1], Hotspot.Provider.VIRGIN_HOME_HOTSPOT));
                EventLogger.logDebug("Discover Map Hotspots", "new Hotspot : " + properties[1] + ", " + properties[0]);
                break;

            case "Arqiva":
                hotspots.add(new Hotspot(latlng.latitude, latlng.longitude, properties[1], Hotspot.Provider.ARQIVA));
                EventLogger.logDebug("Discover Map Hotspots", "new Hotspot : " + properties[1] + ", " + properties[0]);
                break;

            default:
                // unknown types are skipped
                break;
            }
        }
        return hotspots;
    }

    private static LatLng parseGeometry(JsonReader reader) throws IOException {

        // These defaults of 0 are kept when the geometry has no coordinates member.
        double lat = 0;
        double lng = 0;

        while (reader.hasNext()) {

            String name = reader.nextName();

            if (name.contentEquals("type")) {
                String type = reader.nextString();
            } else if (name.contentEquals("coordinates")) {

                reader.beginArray();
                // Numbers are read in pairs, the first as lat and the second as lng; with several
                // pairs only the last pair is kept.
                while (reader.hasNext()) {
                    lat = readCoordinate(reader);
                    lng = readCoordinate(reader);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }

        return new LatLng(lat, lng);
    }

    private static double readCoordinate(JsonReader reader) throws IOException {
        return reader.nextDouble();
    }

    private static String[] parseProperties(JsonReader reader) throws IOException {

        // A missing type or name keeps these initial values; a type that matches no case in
        // parseFeature's switch drops the feature.
        String type = "";
        String name = "";
        String[] s = new String[2];

        while (reader.hasNext()) {

            String n = reader.nextName();

            if (n.contentEquals("type")) {
                type = reader.nextString();
            } else if (n.contentEquals("name")) {
                name = reader.nextString();
            } else {
                reader.skipValue();
            }
        }

        // Index 0 holds the type and index 1 the name, the order parseFeature reads them in.
        s[0] = type;
        s[1] = name;

        return s;
    }
}
