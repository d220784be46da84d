/*
 * End-to-end checks of MainActivity's map screen through MapScreenHost, with ShadowPlaceGeocoder
 * installed for place search. Most tests set a device state, a position in central London and a
 * broadband login, launch, then act on the screen and call settle before reading the map, views,
 * started activities or dialogs. The cases cover the first hotspot fetch, search-here with
 * clustering, geocoded place search, directions from an info window, diagnosis on mobile data, the
 * not-connected alert, where the setup button leads, the Helpshift inbox and the single Wi-Fi-off
 * prompt.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seltara.ixvitro.prototype.vmwfsclient.MapScreenHost;
import com.seltara.ixvitro.prototype.vmwfsclient.ShadowPlaceGeocoder;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.VmBroadbandCustomerLogin;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.WiFiSetupActivity;
import com.virginmedia.simplewifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher map screen, run as a user would with the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaceGeocoder.class)
public class MapScreenTest {
    /**
     * The login for which WfsApiTest shows two profiles and an up-to-date diagnosis.
     */
    private static final String ALICE = "alice@example.com";
    private static final String ALICE_PASSWORD = "Garden-Path-42";

    /** Alice's broadband set-up on a device in the given Wi-Fi state, launched at the London fix. */
    private MapScreenHost broadbandUser(String wifi, String ssid) throws Exception {
        // launch comes last in the chain; the position is 51.5074, -0.1278, the same default that
        // Start uses.
        return new MapScreenHost().device(wifi, ssid).location(51.5074, -0.1278)
                .broadbandAccount(ALICE, ALICE_PASSWORD).launch();
    }

    /**
     * Wi-Fi connected to "Simple WiFi", the SSID of the account's first profile.
     */
    private MapScreenHost connected() throws Exception {
        return broadbandUser("connected", "Simple WiFi");
    }

    @Test
    public void startShowsTheConnectionStatusAndTheHotspotsAroundTheFix() throws Exception {
        MapScreenHost host = connected();
        assertEquals("Connected to Simple WiFi", host.text(R.id.connection_details_msg));
        // The first camera must be at zoom 14 exactly, and each marker within 0.05 degrees of
        // latitude of the position, about 5.5 km; only latitude is checked.
        assertEquals(14f, host.map.getCameraPosition().zoom, 0f);
        for (Marker m : host.map.getMarkers()) {
            assertTrue(m.getPosition().toString(), Math.abs(m.getPosition().latitude - 51.5074) < 0.05);
        }
        // Without this check the loop above would pass on a map with no markers.
        assertTrue(host.map.getMarkers().size() > 0);
    }

    @Test
    public void searchHereShowsTheHotspotsInsideTheBoxClustered() throws Exception {
        MapScreenHost host = connected();
        // The camera moves to zoom 12.5 just beside the position and settles before
        // updateMapButton is clicked, so the fetch uses the new visible box.
        host.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.506, -0.125), 12.5f));
        host.settle();
        host.activity.findViewById(R.id.updateMapButton).performClick();
        host.settle();
        boolean cluster = false;
        for (Marker m : host.map.getMarkers()) {
            assertTrue(host.map.getProjection().getVisibleRegion().latLngBounds.contains(m.getPosition()));
            // Every marker must lie inside the visible bounds; a marker without a title counts as
            // a cluster, and at least one is required.
            cluster |= m.getTitle() == null;
        }
        assertTrue("a cluster marker", cluster);
    }

    @Test
    public void placeSearchMovesTheCameraToTheGeocodedPlace() throws Exception {
        MapScreenHost host = connected();
        // The place goes into the shadow geocoder's static list, where it stays for later tests;
        // "Leeds" matches it by prefix, and the camera must land on its exact coordinates at zoom
        // 15.
        Address leeds = new Address(Locale.UK);
        leeds.setLatitude(53.7997);
        leeds.setLongitude(-1.5492);
        leeds.setFeatureName("Leeds");
        ShadowPlaceGeocoder.places.add(leeds);
        ((EditText) host.activity.findViewById(R.id.LocationEditText)).setText("Leeds");
        host.activity.findViewById(R.id.search_button).performClick();
        host.settle();
        assertEquals(new LatLng(53.7997, -1.5492), host.map.getCameraPosition().target);
        assertEquals(15f, host.map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void infoWindowTapOpensDirectionsInTheMapsApp() throws Exception {
        MapScreenHost host = connected();
        // Registers an activity in the maps app package that accepts VIEW with a google.navigation
        // URI, so the app finds a handler for the directions intent.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter navigation = new IntentFilter(Intent.ACTION_VIEW);
        navigation.addCategory(Intent.CATEGORY_DEFAULT);
        navigation.addDataScheme("google.navigation");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(maps, navigation);
        Marker marker = host.map.getMarkers().get(0);
        // The info window tap opens a dialog, and its positive button starts the directions
        // intent.
        host.map.clickInfoWindow(marker);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent directions = shadowOf(host.activity).getNextStartedActivity();
        // The intent must target the maps package and carry a google.navigation URI.
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        assertEquals("google.navigation", directions.getData().getScheme());
    }

    @Test
    public void diagnoseOnMobileDataShowsTheAccountDiagnosis() throws Exception {
        // The drawer's Diagnose button shows only while not connected on Wi-Fi.
        MapScreenHost host = broadbandUser("mobile", null);
        // With "mobile", MapScreenHost leaves Wi-Fi on with an active mobile network, so the
        // button must be visible; the newest dialog must begin with the diagnosis title and the
        // account-active text.
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.navigation_drawer_diag_btn).getVisibility());
        host.activity.findViewById(R.id.navigation_drawer_diag_btn).performClick();
        host.settle();
        String shown = host.dialogs().get(host.dialogs().size() - 1);
        assertTrue(shown, shown.startsWith("Diagnosis results: Account active. Your broadband package includes Wi-Fi hotspot access."));
    }

    @Test
    public void wifiOnWithNoNetworkTapGivesTheNotConnectedAlert() throws Exception {
        // With "on", Wi-Fi is enabled but no network is active, so tapping diagnose_button must
        // give exactly the not-connected title and message, joined as dialogs() joins them.
        MapScreenHost host = broadbandUser("on", null);
        host.activity.findViewById(R.id.diagnose_button).performClick();
        host.settle();
        String shown = host.dialogs().get(host.dialogs().size() - 1);
        assertEquals(host.activity.getString(R.string.alert_wifi_not_connected_title) + ": "
                + host.activity.getString(R.string.alert_wifi_not_connected_message), shown);
    }

    @Test
    public void setupButtonSendsThePartnerSimToMobileSetupAndOthersToBroadbandLogin() throws Exception {
        // No broadband login here, and Wi-Fi is connected to "Cafe". The same view is clicked
        // three times while the SIM operator changes: with none set and with 23410 it starts
        // VmBroadbandCustomerLogin, with 23430 it starts WiFiSetupActivity, and
        // getNextStartedActivity takes each click's intent in turn.
        MapScreenHost host = new MapScreenHost().device("connected", "Cafe").location(51.5074, -0.1278).launch();
        View setup = host.activity.findViewById(R.id.navigation_drawer_diag_btn);
        setup.performClick();
        assertEquals(VmBroadbandCustomerLogin.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("23410");
        setup.performClick();
        assertEquals(VmBroadbandCustomerLogin.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(telephony).setSimOperator("23430");
        setup.performClick();
        assertEquals(WiFiSetupActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inAppHelpOnStartsTheMapAndTheInboxOpensHelpshift() throws Exception {
        // Helpshift is enabled before device and launch so the setting is in place when the
        // activity starts, which is why this chain is built here rather than through
        // broadbandUser.
        MapScreenHost host = new MapScreenHost();
        AppStorage.setHelpshiftEnabled(host.app, true);
        host.device("connected", "Simple WiFi").location(51.5074, -0.1278).broadbandAccount(ALICE, ALICE_PASSWORD).launch();
        assertEquals("Connected to Simple WiFi", host.text(R.id.connection_details_msg));
        host.activity.findViewById(R.id.drawer_item_inbox).performClick();
        host.settle();
        Intent inbox = shadowOf(host.activity).getNextStartedActivity();
        // The inbox opens Helpshift's campaigns ParentActivity, not the support one the help
        // screen opens; building it with setup checks it starts from the intent.
        assertEquals(com.helpshift.campaigns.activities.ParentActivity.class.getName(), inbox.getComponent().getClassName());
        Robolectric.buildActivity(com.helpshift.campaigns.activities.ParentActivity.class, inbox).setup();
    }

    @Test
    public void wifiOffAsksOnceToTurnItOn() throws Exception {
        MapScreenHost host = broadbandUser("off", null);
        // A second connectivity broadcast, after the one launch sends, must not bring the prompt
        // back: Collections.frequency counts exact matches, exactly one is expected, and the
        // drawer details must read "Wi-Fi is turned off".
        host.activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        int asked = Collections.frequency(host.dialogs(), "Wi-Fi is off: Turn on Wi-Fi to connect to hotspots?");
        assertEquals(1, asked);
        assertEquals("Wi-Fi is turned off", host.text(R.id.connection_details_msg));
    }
}
