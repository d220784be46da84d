/*
 * Drives the app under Robolectric the way a device would. device, location and broadbandAccount
 * each change shared Android or app state and return this so they chain, and launch must come last
 * because it starts MainActivity against that state. device builds the Wi-Fi state broadcast and
 * keeps it in wifiState, which launch sends once the activity is up; launch then captures the
 * GoogleMap into map through getMapAsync. settle, text, dialogs and print read the screen back,
 * and settle judges the screen stable by the map camera, the marker count and the shown dialog
 * count.
 */
package com.seltara.ixvitro.prototype.vmwfsclient;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.virginmedia.simplewifi.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the device state Android would provide (Wi-Fi, network, location,
 * the stand-in servers), the launcher started as Android starts it, and a read-out of the screen.
 */
public class MapScreenHost {
    /**
     * The Robolectric application of the current test; every system service below is taken from
     * it, so the shadowed state set here is what the launched activity sees.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * activity and map are set only by launch, so text, dialogs-based reads of views and print
     * need launch first; map stays null until the getMapAsync callback runs.
     */
    public MainActivity activity;
    public GoogleMap map;
    /**
     * Set by device and sent by launch, so launch expects device to have run first in the chain.
     */
    private Intent wifiState;

    /** wifi: "off", "on" (no network), "mobile" (Wi-Fi on, mobile data connected) or "connected" (to the named SSID). */
    public MapScreenHost device(String wifi, String ssid) throws Exception {
        // Starts the StandInServers on their default data directory; device is the only step here
        // that starts them, so a chain that skips device starts no servers through this class.
        StandInServers.start(new File(StandInServers.DEFAULT_DATA_DIR));
        // The device's OpenGL ES 2 (the maps need it): the unnamed feature entry with its version.
        FeatureInfo glEs = new FeatureInfo();
        glEs.reqGlEsVersion = 0x00020000;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(glEs);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled for every mode except "off", so "on" and "mobile" both leave it
        // enabled.
        wifiManager.setWifiEnabled(!"off".equals(wifi));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only "connected" gets a WifiInfo with the SSID and an active Wi-Fi network, "mobile"
        // gets an active mobile network, and any other string, including "on" and "off", clears
        // the active network, so an unknown mode behaves like "on".
        if ("connected".equals(wifi)) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(wifiManager).setConnectionInfo(info);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else if ("mobile".equals(wifi)) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        // The broadcast is only built here; launch sends it after setup. Its extra is
        // WIFI_STATE_DISABLED for "off" and WIFI_STATE_ENABLED for every other mode.
        Intent state = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        state.putExtra(WifiManager.EXTRA_WIFI_STATE, "off".equals(wifi)
                ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED);
        wifiState = state;
        return this;
    }

    /** A last-known fix, with the location permission granted. */
    public MapScreenHost location(double lat, double lng) {
        // Both location permissions are granted before the position is simulated, so the app may
        // read it once launched.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        return this;
    }

    /**
     * A broadband account set up on this device, as the set-up screens leave it: logged in
     * against the stand-in (which stores the account) and marked complete.
     */
    public MapScreenHost broadbandAccount(String user, String password) {
        // fetchProfiles blocks on first(), so the login has completed before the set-up flag is
        // marked and before broadbandAccount returns; an error from it propagates out of this
        // method as a RuntimeException.
        DeviceSetup.getInstance().setConnectionType(app, DeviceSetup.ConnectionType.MEDIA);
        Wfs.getInstance().getWfsApi().fetchProfiles(user, password).toBlocking().first();
        AppStorage.markSetupComplete(app);
        return this;
    }

    /** Starts the launcher activity and waits for the map and its first hotspot fetch. */
    public MapScreenHost launch() throws InterruptedException {
        // Uses the package's launch intent, so the activity starts with the MAIN and LAUNCHER
        // intent the manifest declares.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        // setup() runs create, start, postCreate, resume and visible, so the activity's receivers
        // are registered before the broadcasts below are sent.
        activity = controller.setup().get();
        // Android hands a newly registered receiver the sticky Wi-Fi state and connectivity
        // broadcasts on the main thread after registration: send them now the screen is up.
        app.sendBroadcast(wifiState);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first settle lets both broadcasts be handled and the app's start-up work finish
        // before the map fragment is asked for its map.
        settle();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback may run only when the main looper is idled, so map is reliably set after
        // the settle below, which also waits for the first hotspot fetch to change the markers.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        settle();
        return this;
    }

    /** Runs the main thread and waits for the app's worker threads until the screen stops changing. */
    public void settle() throws InterruptedException {
        // Each pass idles the main looper, sleeps 25 ms for worker threads and builds a snapshot
        // of camera position, marker count and shown dialog count, or the dialog count alone while
        // map is null. same counts repeats of the previous snapshot, so seven identical snapshots
        // in a row give same 6 and end the loop; otherwise it stops after 200 passes, about 5 s of
        // sleep, and returns without error, leaving an unsettled screen to the caller's
        // assertions.
        String last = null;
        int same = 0;
        for (int i = 0; i < 200 && same < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            String now = (map == null ? "" : map.getCameraPosition() + "" + map.getMarkers().size())
                    + ShadowDialog.getShownDialogs().size();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
    }

    /**
     * Returns the text of a visible TextView, or of a subclass such as a Button, and null when the
     * id is not found, the view is another type, or it is INVISIBLE or GONE.
     */
    public String text(int id) {
        View v = activity.findViewById(id);
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Lists each shown android.app.AlertDialog as "title: message" in ShadowDialog's order, and
     * the tests take the last entry as the newest; other Dialog types are skipped, and a null
     * title or message prints as "null".
     */
    public List<String> dialogs() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog) {
                android.app.AlertDialog a = (android.app.AlertDialog) d;
                texts.add(shadowOf(a).getTitle() + ": " + shadowOf(a).getMessage());
            }
        }
        return texts;
    }

    /**
     * Writes one line per item: title and activity class, the drawer status with the
     * navigation_drawer_diag_btn text added only when text() finds it visible, the status popup,
     * the message bar text only when map_message_bar is VISIBLE, whether updateMapButton shows,
     * each dialog, then the camera, visible bounds and markers; it needs both activity and map.
     */
    public void print(PrintStream out) {
        out.println("Screen: " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        out.println("Drawer status: " + text(R.id.connection_status_msg) + " | " + text(R.id.connection_details_msg)
                + (text(R.id.navigation_drawer_diag_btn) != null ? " | button: " + text(R.id.navigation_drawer_diag_btn) : ""));
        out.println("Map status popup: " + text(R.id.status_popup));
        out.println("Map message: " + (activity.findViewById(R.id.map_message_bar).getVisibility() == View.VISIBLE
                ? text(R.id.button_message_bar) : null));
        out.println("Search here button shown: " + (activity.findViewById(R.id.updateMapButton).getVisibility() == View.VISIBLE));
        for (String dialog : dialogs()) {
            out.println("Dialog: " + dialog);
        }
        out.println("Camera: " + map.getCameraPosition());
        out.println("Visible region: " + map.getProjection().getVisibleRegion().latLngBounds);
        List<Marker> markers = map.getMarkers();
        out.println("Markers (" + markers.size() + "):");
        for (Marker m : markers) {
            // Each marker is printed by the resource entry name of its icon's resource id and its
            // position; a titled marker adds " title - snippet", and a marker without a title
            // prints position only.
            String icon = app.getResources().getResourceEntryName(m.getIcon().getResourceId());
            out.println("  " + icon + " at " + m.getPosition()
                    + (m.getTitle() != null ? " " + m.getTitle() + " - " + m.getSnippet() : ""));
        }
        out.println("Ground overlays: " + map.getGroundOverlays().size());
    }
}
