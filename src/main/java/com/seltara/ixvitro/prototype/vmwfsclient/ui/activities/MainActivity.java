/*
 * Runs the main map screen, which shows hotspot markers on a map, a navigation drawer that reports
 * Wi-Fi status, and a place search, and links them to location, connectivity and setup flows.
 * onCreate builds the drawer, checks Google Play Services, creates the location client and asks
 * for the map. onStart and onStop connect and disconnect that client, while onResume and onPause
 * register and release connectivity receivers, location updates and diagnosis. The map callbacks
 * create the hotspot manager and, once tiles have loaded, the search controller and the first
 * camera move, so both are null until then. Connectivity callbacks all go through
 * updateConnectionStatus, and confirm dialogs come back through handle with an Action naming the
 * prompt that was answered.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.virginmedia.simplewifi.R;

import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.seltara.ixvitro.prototype.vmwfsclient.EventListener;
import com.seltara.ixvitro.prototype.vmwfsclient.UsageReporter;
import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.d.WfsApi;
import com.seltara.ixvitro.prototype.vmwfsclient.services.ConnectivityWatcher;
import com.seltara.ixvitro.prototype.vmwfsclient.services.DiagnosisTool;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.HotspotManager;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.MapSearchManager;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.QuadTreeClusterer;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.WifiStatusController;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.VirginToolbar;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.fragments.MapOverlayFragment;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.fragments.NavigationFragment;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.fragments.SearchFragment;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;

public class MainActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback,
        com.helpshift.campaigns.delegates.InboxPushNotificationDelegate,
        EventListener,
        ConnectivityWatcher.Listener,
        NavigationFragment.Listener,
        MapOverlayFragment.Listener,
        SearchFragment.Listener

{
    // Constants
    private static final String TAG = "Main Activity";

    /*    ================================================================================
                                                View Items
    */    // ================================================================================
    private SupportMapFragment mapFragment;
    // Fragment holding the navigation menu
    private NavigationFragment navigationFragment;

    /*    ================================================================================
                                                Drawer Items
    */    // ================================================================================
    ViewGroup drawerBackground;
    /**
     * Drawer views are looked up in setupNavigationDrawer, which onCreate calls, and
     * updateConnectionStatus writes to them; they are null before that lookup.
     */
    ImageView drawerStatusIcon;
    TextView connectionStatusMsg;
    TextView connectionDetailsMsg;
    Button diagnoseButton;


    /*    ================================================================================
                                                Maps
    */    // ================================================================================
    private GoogleMap googleMap;
    private LocationSource.OnLocationChangedListener locationChangedListener = null;
    /*    ================================================================================
                                                Hotspot
    */    // ================================================================================
    private HotspotManager hotspotManager;
    /**
     * Created only in the map's onMapLoaded callback, so it is null until the map tiles have
     * loaded; searchBtn checks for this.
     */
    private MapSearchManager searchController;

    /*    ================================================================================
                                                Helpers
    */    // ================================================================================
    private WfsApi wfsApi;
    /**
     * Created in initServices, or in onResume if Play Services were unavailable. Its receivers are
     * unregistered in onPause and registered again in onResume.
     */
    private ConnectivityWatcher wifiStateMonitor;
    /**
     * Rebuilt on every onResume around the status popup and map diagnose button.
     * updateConnectionStatus and gotoSetup call it, so they depend on onResume having run.
     */
    private WifiStatusController wifiStatusController;
    /**
     * Created in onCreate and stopped in every onPause; diagnoseUser still checks it for null
     * before running a diagnosis.
     */
    private DiagnosisTool diagnosisTool;

    /*    ================================================================================
                                                Intents
    */    // ================================================================================
    private Intent directionsIntent;

    // Tracks whether onDestroy has run, for API levels without Activity.isDestroyed().
    private boolean destroyed;
    /**
     * Keeps the enable-Wi-Fi prompt in updateConnectionStatus from stacking on repeated
     * connectivity events. It is set when the prompt is shown and cleared in handle once the user
     * answers, whether the answer is accept or not.
     */
    private boolean wifiAlertShown;

    /**
     * Opens settings with a fade transition; openHelp and openUsage follow the same pattern and
     * are reached from onDrawerItemSelected.
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(co.ixvitro.om.R.anim.abc_fade_in, co.ixvitro.om.R.anim.abc_fade_out);
    }

    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        overridePendingTransition(co.ixvitro.om.R.anim.abc_fade_in, co.ixvitro.om.R.anim.abc_fade_out);
    }

    private void openUsage() {
        Intent intent = new Intent(this, UsageActivity.class);
        startActivity(intent);
        overridePendingTransition(co.ixvitro.om.R.anim.abc_fade_in, co.ixvitro.om.R.anim.abc_fade_out);
    }

    /**
     * Redraws the drawer header and status popup from the current connectivity state. The
     * connectivity callbacks call it on each Wi-Fi or network change. Only Wi-Fi that is enabled,
     * connected and not mobile counts as connected; for example, a connection on mobile data while
     * Wi-Fi is on stays orange and shows the diagnose button.
     */
    private void updateConnectionStatus() {
        boolean connected = false;
        String statusMessage = getString(R.string.connection_status_title_not_connected);
        if (wifiStateMonitor.isWifiEnabled() && wifiStateMonitor.isConnected() && !wifiStateMonitor.isMobileNetwork()) {
            statusMessage = getString(R.string.connection_status_title_connected);
            connected = true;
        }
        // Until the device is set up, the drawer shows the setup prompt and hides the details. The
        // method returns before any Wi-Fi alert or colour change. wifiStatusController must already
        // exist here, and it is first assigned in onResume.
        if (!DeviceSetup.getInstance().isSetup(this)) {
            // On this path the diagnose button is relabelled as a setup prompt; diagnoseUser sends
            // the tap into the setup flow when the device is not set up.
            diagnoseButton.setText(getString(R.string.install_network_settings));
            connectionStatusMsg.setText(getString(R.string.set_up_auto_connect));
            connectionDetailsMsg.setVisibility(View.GONE);
            wifiStatusController.show(this, connected);
            return;
        } else {
            // Shows the prompt once; further calls skip it until handle clears wifiAlertShown
            // after the user answers.
            if (!wifiStateMonitor.isWifiEnabled() && !wifiAlertShown) {
                wifiAlertShown = true;
                UiHelper.showConfirmDialog(this,
                        getString(R.string.alert_enable_wifi_title),
                        getString(R.string.alert_enable_wifi_message),
                        Action.ENABLE_WIFI);
            }

            // The detail text is picked in priority order: Wi-Fi off first, then a mobile
            // connection, then the Wi-Fi network name, then no connection at all, which also puts
            // a message on the map.
            String detailMessage;
            if (!wifiStateMonitor.isWifiEnabled()) {
                detailMessage = getString(R.string.connection_status_message_wifi_disabled);
                EventLogger.logCrashlyticsEvent(this, TAG, "WiFi is disabled");
            } else if (wifiStateMonitor.isConnected()) {
                if (wifiStateMonitor.isMobileNetwork()) {
                    detailMessage = getString(R.string.connection_status_message_connected_to_mobile);
                    EventLogger.logCrashlyticsEvent(this, TAG, "Connected to mobile");
                } else {
                    // The connected-to-Wi-Fi string is a format pattern filled with the network
                    // name reported by the watcher.
                    detailMessage = String.format(getString(R.string.connection_status_message_connected_to_wifi), wifiStateMonitor.getNetworkName());
                    EventLogger.logCrashlyticsEvent(this, TAG, "Connected to WiFi");
                }
            } else {
                detailMessage = getString(R.string.connection_status_message_no_connection);
                UiHelper.showMapMessage(this, getString(R.string.map_info_not_available));
                EventLogger.logCrashlyticsEvent(this, TAG, "Message bar informed the customer that there is no network connection");
            }

            // Colour, badge and diagnose button visibility follow the same connected flag that set
            // the status title, so the header colour and the title always agree.
            if (connected) {
                drawerBackground.setBackgroundColor(getResources().getColor(R.color.virgin_green));
                drawerStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.whitebadgegreen));
                diagnoseButton.setVisibility(View.GONE);
                connectionDetailsMsg.setVisibility(View.VISIBLE);

            } else {
                drawerBackground.setBackgroundColor(getResources().getColor(R.color.virgin_orange));
                drawerStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.whitebadgeorange));
                diagnoseButton.setVisibility(View.VISIBLE);
                connectionDetailsMsg.setVisibility(View.VISIBLE);
            }
            // Title and detail text are set last, so a caller such as onWifiStateChange that
            // overwrites the title afterwards keeps its text.
            wifiStatusController.show(this, connected);
            connectionStatusMsg.setText(statusMessage);
            connectionDetailsMsg.setText(detailMessage);
        }
    }


    /**
     * Picks the setup path from the SIM carrier check: an allowed carrier goes to Wi-Fi setup, and
     * any other device goes to the broadband login. onCreate's deep link and gotoSetup both use
     * it.
     */
    private void startSetupFlow() {
        if (HotspotRadioControl.isCarrierAllowed(this)) {
            EventLogger.logCrashlyticsEvent(this, TAG, "Sim is Virgin Mobile");
            openWifiSetup();
        } else {
            EventLogger.logCrashlyticsEvent(this, TAG, "broadband User");
            openBroadbandLogin();
        }
    }

    private void openBroadbandLogin() {
        startActivity(new Intent(this, VmBroadbandCustomerLogin.class));
    }

    private void openWifiSetup() {
        startActivity(new Intent(this, WiFiSetupActivity.class));
    }

    /**
     * Requests the {@link android.Manifest.permission#ACCESS_COARSE_LOCATION}
     * permission, showing a rationale first when the system asks for one.
     */
    private void requestLocationPermission() {

        // Permission has not been granted and must be requested.
        EventLogger.logDebug(TAG, "LOCATION permission has NOT been granted. Requesting permission.");

        // Request code 1 here and below is the value onRequestPermissionsResult matches. Only
        // coarse location is requested, and with a rationale the request waits until the user taps
        // the snackbar action.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            EventLogger.logDebug(TAG,
                    "Displaying location permission rationale to provide additional context.");
            View layout = findViewById(R.id.map_overlay_layout);

            Snackbar.make(layout, R.string.permission_location_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    1);
                        }
                    })
                    .show();


        } else {

            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission
                    .ACCESS_COARSE_LOCATION}, 1);
        }
    }

    /**
     * Reads the device's OpenGL ES major version from the system feature list and returns 1 when
     * the list is empty or has no GL ES entry. checkPlayServices needs it to be at least 2 before
     * the map is used.
     */
    private static int getGlEsVersion(Context context) {

        int version = 1;
        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();

        if (featureInfos == null || featureInfos.length <= 0) {
            return version;
        }

        for (FeatureInfo info : featureInfos) {
            // On Android the feature entry with a null name is the one carrying reqGlEsVersion, so
            // the loop stops at the first such entry.
            if (info.name == null) {
                version = info.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED ?
                        getGlEsMajorVersion(info.reqGlEsVersion) :
                        version;
                break;
            }
        }

        return version;

    }

    private static int getGlEsMajorVersion(int reqGlEsVersion) {

        // The major version sits in the upper 16 bits. For example, 0x00030001 masks to 0x00030000
        // and shifts down to 3.
        int maskedWithFFFF0000 = reqGlEsVersion & 0xFFFF0000;
        return maskedWithFFFF0000 >> 16;
    }

    /**
     * Asks for the map asynchronously, so onMapReady runs later and googleMap stays null until
     * then. The overlay fragment is then placed into its container through the platform fragment
     * manager, while the map fragment comes from the support manager.
     */
    private void setupMapFragment() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        MapOverlayFragment mapOverlayFragment = new MapOverlayFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.map_overlay_container, mapOverlayFragment);
        fragmentTransaction.commit();
    }

    /**
     * Sets up the drawer, then moves the navigation fragment into the static container if the
     * screen starts in landscape, matching what onConfigurationChanged does later. After that it
     * caches the drawer status views.
     */
    private void setupNavigationDrawer() {
        navigationFragment = (NavigationFragment)
                getFragmentManager().findFragmentById(R.id.fragment_navigation);

        navigationFragment.setUp(R.id.drawer_navigation_container, (DrawerLayout) findViewById(R.id.drawer_layout));

        boolean isLandscape = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;
        if(isLandscape) {
            moveNavigationToStatic();
        }

        drawerBackground = (ViewGroup) findViewById(R.id.navigation_drawer_background);
        drawerStatusIcon = (ImageView) findViewById(R.id.navigation_drawer_status_icon);
        connectionStatusMsg = (TextView) findViewById(R.id.connection_status_msg);
        connectionDetailsMsg = (TextView) findViewById(R.id.connection_details_msg);
        diagnoseButton = (Button) findViewById(R.id.navigation_drawer_diag_btn);

        connectionStatusMsg.setTypeface(getTypeface());
        diagnoseButton.setTypeface(getTypeface());

    }


    /**
     * The fragment's view is removed from its old container before it is added to the new one,
     * because a view that still has a parent cannot be added to another.
     */
    private void moveNavigationToDrawer() {

        View fragNavigation = findViewById(R.id.fragment_navigation);
        ViewGroup staticNavContainer = (ViewGroup) findViewById(R.id.static_navigation_container);
        staticNavContainer.removeView(fragNavigation);
        ViewGroup drawerNavContainer = (ViewGroup) findViewById(R.id.drawer_navigation_container);
        drawerNavContainer.addView(fragNavigation);
        // Portrait shows the activity title; moveNavigationToStatic clears it while the navigation
        // sits in the static panel.
        setTitle(R.string.title_activity_main);
    }

    private void moveNavigationToStatic() {
        View fragNavigation = findViewById(R.id.fragment_navigation);
        ViewGroup drawerNavContainer = (ViewGroup) findViewById(R.id.drawer_navigation_container);
        drawerNavContainer.removeView(fragNavigation);
        ViewGroup staticNavContainer = (ViewGroup) findViewById(R.id.static_navigation_container);
        staticNavContainer.addView(fragNavigation);
        setTitle("");
    }


    /**
     * Formatted wall-clock time of the latest location, updated in onLocationChanged and
     * onConnected.
     */
    protected String lastUpdateTime;
    // Starts the services that need Google Play Services to be available.
    private void initServices() {
        // onResume creates this watcher itself if it is still null, which is what happens when
        // Play Services failed and this method never ran.
        wifiStateMonitor = new ConnectivityWatcher(this);
        wfsApi.getOm().onReadyToShowMessage(this);
        new UsageReporter(this).report();
        // Once this flag is set, onResume and onConnected start location updates. It is set only
        // here, after Play Services passed.
        locationReady = true;
    }

    /**
     * Builds the location client and its request. onCreate must call this before onStart, which
     * connects the client, and before onResume and onPause, which read it.
     */
    protected synchronized void buildApiClient() {
        EventLogger.logDebug(TAG, "Building GoogleApiClient");
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    protected void startLocationUpdates() {
        // Check the permission to ensure we can start location updates otherwise
        // we will probably get a security exception.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates go to onLocationChanged on this activity until stopLocationUpdates removes
            // them in onPause.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    // Trigger new location updates at interval
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Updates are asked for every 10 000 ms (10 s) but accepted as often as every 5 000 ms (5
        // s), with balanced power accuracy.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    protected GoogleApiClient apiClient;
    protected Location currentLocation;

    /**
     * Boxed flag, set only by initServices.
     */
    protected Boolean locationReady;
    protected LocationRequest locationRequest;


    // Ensure Google Play Services are available
    public boolean checkPlayServices() {
        // Returns true only when Play Services are available and the device has OpenGL ES 2 or
        // higher. A user-recoverable error shows the error dialog and returns false without
        // finishing, and the dialog finishes the activity when dismissed. Any other failure
        // finishes at once.
        final int errorCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        /**
         * - Check App compatibility and dependencies before setting up app functionality.
         */
        if (errorCode == ConnectionResult.SUCCESS) {
            boolean supportsGlEs2 = getGlEsVersion(this) >= 2;
            if (supportsGlEs2) {
                return true;
            } else {
                Toast.makeText(this, "Unfortunately Google Play Services are unavailable", Toast.LENGTH_LONG).show();
                EventLogger.logCrashlyticsEvent(this, TAG, "Unfortunately Google Play Services are unavailable");
                finish();
                return false;
            }
        } else if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            ErrorDialogFragment.newInstance(errorCode).show(getSupportFragmentManager(), "errorDialog");
        } else {
            Toast.makeText(this, "Unfortunately Google Play Services are unavailable", Toast.LENGTH_LONG).show();
            EventLogger.logCrashlyticsEvent(this, TAG, "Unfortunately Google Play Services are unavailable");
            finish();
        }
        return false;
    }


    /**
     * Stops location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // Paired with startLocationUpdates; onPause calls it only while the client is connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /**
     * Falls back to a flag set in onDestroy on API levels before 17.
     */
    @Override
    public boolean isDestroyed() {
        // Activity.isDestroyed exists from API 17 (JELLY_BEAN_MR1). Older levels use the flag that
        // onDestroy sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        }
        return destroyed;
    }

    /**
     * Called from onCreateOptionsMenu while the drawer is closed, so the title shows in standard
     * navigation mode.
     */
    void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters from here on: the drawer views must exist before any status update, the
        // location client must be built before onStart connects it, and the map is requested last.
        VirginToolbar toolbar = (VirginToolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setVirginIconVisibility(View.VISIBLE);

        wfsApi = Wfs.getInstance().getWfsApi();
        EventLogger.logCrashlyticsEvent(this, TAG, "Starting main activity");
        EventLogger.logScreenView(this, "Map Screen");

        setupNavigationDrawer();
        if (checkPlayServices()) {
            // Start the services that depend on Google Play Services
            initServices();
        }

        // For devices on an allowed carrier the hotspot setting is turned off at start.
        if (HotspotRadioControl.isCarrierAllowed(this)) {
            Wfs.setHotspotEnabled(this, false);
        }

        if (AppStorage.isHelpshiftEnabled(this)) {
            com.helpshift.campaigns.Inbox.getInstance().setInboxPushNotificationDelegate(this);
        }

        buildApiClient();
        diagnosisTool = new DiagnosisTool(this);
        setupMapFragment();

        Intent intent = getIntent();
        Uri data = intent.getData();
        String deepLink = String.format("%s://%s", getString(R.string.deep_link_scheme), getString(R.string.deep_link_setup));

        if (data != null && data.toString().equals(deepLink)) {
            startSetupFlow();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // While the drawer is closed, only the action bar is set up and no menu is inflated; while
        // it is open, or before the drawer exists, the default handling runs.
        if (navigationFragment != null && !navigationFragment.isDrawerOpen()) {
            configureActionBar();
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read by isDestroyed on API levels below 17.
        destroyed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the camera before pausing so that onMapReady and onMapLoaded restore this view
        // next time rather than the default start view.
        if (mapFragment != null) {
            if (googleMap != null && googleMap.getCameraPosition() != null) {
                Wfs.setCameraPosition(googleMap.getCameraPosition());
            }
        }

        super.onPause();
        diagnosisTool.stop();
        EventLogger.logCrashlyticsEvent(this, TAG, "Pausing main activity");
        // Balances the registerReceivers call in onResume.
        wifiStateMonitor.unregisterReceivers();
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }
        // Cancels any pending message display that initServices scheduled.
        wfsApi.getOm().cancelShowingMessage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Code 1 is the request code used in requestLocationPermission. Other codes go to the
        // superclass.
        if (requestCode == 1) {
            // Received permission result for Location permission.
            EventLogger.logDebug(TAG, "Received response for Location permission request. Grant results "
                    + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));

            // Check if the only required permission has been granted
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission has been granted, continue with preview.
                EventLogger.logDebug(TAG, "LOCATION permission has now been granted. Showing preview.");

                View container = findViewById(R.id.map_overlay_layout);
                Snackbar.make(container, R.string.permision_available_location,
                        Snackbar.LENGTH_SHORT)
                        .show();
            } else {
                EventLogger.logDebug(TAG, "LOCATION permission was NOT granted.");
                View container = findViewById(R.id.map_overlay_layout);
                Snackbar.make(container, R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventLogger.logCrashlyticsEvent(this, TAG, "Resuming main activity");
        // A null watcher means initServices did not run, so one is created here; otherwise the
        // receivers dropped in onPause are registered again.
        if (wifiStateMonitor != null) {
            wifiStateMonitor.registerReceivers();
        } else {
            wifiStateMonitor = new ConnectivityWatcher(this);
        }

        // When the client is not connected yet, onConnected starts the updates once it connects.
        if (apiClient.isConnected() && locationReady) {
            startLocationUpdates();
        }

        TextView connectionStatus = (TextView) findViewById(R.id.status_popup);
        ImageView mapDiagnoseButton = (ImageView) findViewById(R.id.diagnose_button);
        // Rebuilt on each resume so it wraps the current popup and map diagnose button views.
        wifiStatusController = new WifiStatusController(this, connectionStatus, mapDiagnoseButton);

        Button searchHereButton = (Button) findViewById(R.id.updateMapButton);
        EventLogger.logDebug(TAG, "Search Here button is visible? " + (searchHereButton.getVisibility() == View.VISIBLE));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with disconnect in onStop; a successful connect calls onConnected and a failed
        // one calls onConnectionFailed.
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    /**
     * Splits the marker snippet at the first " - ". For example, "Cafe - High St" gives the title
     * "Cafe" and the snippet "High St", while "A - B - C" keeps only A and B. A snippet with no
     * separator becomes the title and the snippet line is hidden.
     */
    private void populateInfoWindow(Marker marker, View view) {
        // Getting name
        String hotspotTitle = marker.getSnippet();
        String title;
        String snippet;
        String[] inputArray = hotspotTitle.split(" - ");

        TextView titleText = (TextView) view.findViewById(R.id.marker_title);
        TextView snippetText = (TextView) view.findViewById(R.id.marker_snippet);

        if (inputArray.length > 1) {
            title = inputArray[0];
            snippet = inputArray[1];

            titleText.setText(title);
            titleText.setTypeface(getTitleTypeface());

            snippetText.setText(snippet);
        } else {
            title = hotspotTitle;
            titleText.setText(title);
            titleText.setTypeface(getTitleTypeface());

            snippetText.setVisibility(View.GONE);

        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // With no saved camera, the map starts at a fixed point at zoom 6; otherwise it goes back
        // to the position saved in onPause.
        if (Wfs.getCameraPosition() == null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.553186, -2.434460), 6));
        } else {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(Wfs.getCameraPosition()));
        }


        // Turn off built-in map controls
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);

        // The hotspot manager listens for camera changes, so marker work follows panning and
        // zooming. It is created only here, so it stays null until the map is ready.
        hotspotManager = new HotspotManager(mapFragment);

        map.setOnCameraChangeListener(hotspotManager);
        // Adds 20 px of bottom padding to the map.
        map.setPadding(0, 0, 0, 20);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Builds a navigation URI of the form google.navigation:lat,lng with the marker
                // snippet as the q parameter, limited to the maps app package. If nothing can open
                // it, the tap is ignored.
                LatLng position = marker.getPosition();
                Uri location = Uri.parse("google.navigation:" + position.latitude + "," + position.longitude);
                Uri directionsUri = location.buildUpon().appendQueryParameter("q", marker.getSnippet()).build();
                // Kept in a field because the confirm dialog answers later through handle, which
                // starts this intent on Action.LEAVE_APP.
                directionsIntent = new Intent(Intent.ACTION_VIEW, directionsUri);
                directionsIntent.setPackage("com.google.android.apps.maps");
                if (directionsIntent.resolveActivity(getPackageManager()) != null) {

                    UiHelper.showConfirmDialog(MainActivity.this,
                            MainActivity.this,
                            "Maps App",
                            "You are about to open another app to see directions towards this hotspot.\n\n" +
                                    "Are you sure you want to continue to the external app?",
                            Action.LEAVE_APP);
                }
            }
        });

        // The my-location layer needs fine or coarse location permission; without either, it is
        // switched off.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(false);
        } else {
            googleMap.setMyLocationEnabled(true);
        }

        map.getUiSettings().setMapToolbarEnabled(false);

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Returning null keeps the default window frame, and getInfoContents supplies only the
            // inner view.
            @Override
            public View getInfoWindow(Marker marker) {

                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Markers with no title get null, which leaves the default content in place.
                View v = null;
                if (marker.getTitle() != null) {

                    v = getLayoutInflater().inflate(R.layout.info_window_layout, null);

                    populateInfoWindow(marker, v);
                }
                return v;
            }
        });

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                // The search controller is created only after tiles load, so refreshSearch and
                // onSearchResultSelected depend on this callback having run.
                searchController = new MapSearchManager(MainActivity.this, mapFragment);
                if (Wfs.getCameraPosition() == null) {
                    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    // Each provider check is wrapped on its own, so a failure counts as that
                    // provider being off without hiding the result of the other.
                    try {
                        gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                        EventLogger.logWarning(TAG, "GPS is not enabled");
                    }

                    try {
                        network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                        EventLogger.logWarning(TAG, "Cellular location is not enabled");
                    }

                    LatLngBounds ukBounds = new LatLngBounds(new LatLng(49.2, -6.43), new LatLng(58.89, -0.98));
                    // Fitting bounds with zero padding is done here because the map has been laid
                    // out by the time it has loaded.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(ukBounds, 0);
                    // With both providers off, the camera shows the fixed bounds and the user is
                    // told the location cannot be updated.
                    if (!network_enabled && !gps_enabled) {

                        // Show the entire map of UK until new location is determined
                        googleMap.animateCamera(cameraUpdate);
                        UiHelper.showAlertDialog(MainActivity.this, getString(R.string.alert_unable_to_update_location_title), getString(R.string.alert_unable_to_update_location_message));
                    } else {
                        Location gps_loc = null;
                        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Get last known location can throw an exception if
                            // the app doesn't have the permission.
                        } else {
                            Criteria criteria = new Criteria();
                            // Asks for the best enabled provider with an empty Criteria and takes
                            // its last known fix.
                            String bestProvider = manager.getBestProvider(criteria, true);
                            gps_loc = manager.getLastKnownLocation(bestProvider);
                        }

                        if (gps_loc != null) {
                            double lat = gps_loc.getLatitude();
                            double lng = gps_loc.getLongitude();
                            LatLng gpsLatLng;
                            // A fix of exactly (0, 0) is replaced by a fixed fallback point; for
                            // example, lat 0 with lng 5 is kept because both values must be zero.
                            if (lat == 0 && lng == 0) {
                                gpsLatLng = new LatLng(51.7519, -1.2578);
                            } else {
                                gpsLatLng = new LatLng(lat, lng);
                            }
                            CameraUpdate userCurrentLocation = CameraUpdateFactory.newLatLngZoom(gpsLatLng, 14);
                            // Loads hotspots for a small area around the fix at zoom 14 on a
                            // background thread, then animates the camera to the same target and
                            // zoom.
                            LatLngCorners searchArea = QuadTreeClusterer.smallSearchAreaAround(new CameraPosition.Builder().target(gpsLatLng).zoom(14).build());
                            saveHotspotsInBackground(searchArea, mapFragment.getActivity());
                            googleMap.animateCamera(userCurrentLocation);
                        } else {
                            googleMap.animateCamera(cameraUpdate);
                        }
                    }
                } else {
                    // When a saved camera exists, it is animated to again and no location lookup
                    // is done.
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(Wfs.getCameraPosition()));
                }
            }

        });
    }

    @Override
    public void handle(Action action, Result result) {
        // Both actions come from confirm dialogs. ENABLE_WIFI clears the alert guard for any
        // answer so the prompt can show again, and only acceptance turns Wi-Fi on.
        if (action == Action.ENABLE_WIFI) {
            wifiAlertShown = false;
            if (result == Result.ACCEPTED) {
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);
            }
        }
        if (action == Action.LEAVE_APP) {
            if (result == Result.ACCEPTED) {
                // directionsIntent was set by the info window click that opened this dialog.
                startActivity(directionsIntent);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The latest fused location, which customMyLocationButtonClicked prefers over the
        // platform's last known fix.
        currentLocation = location;
        lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        EventLogger.logDebug(TAG, "The user's current location is " + location);
    }

    @Override
    public void onConnectionSuspended(int i) {
        EventLogger.logDebug(TAG, "Connection suspended");

        // Attempt to re-establish the connection.
        apiClient.connect();
    }

    @Override
    public void onWifiStateChange(ConnectivityWatcher.WifiState state) {
        // The status is redrawn first and the enabling text applied after, so the redraw does not
        // overwrite it.
        updateConnectionStatus();
        if (state == ConnectivityWatcher.WifiState.ENABLING) {
            connectionStatusMsg.setText(getString(R.string.connection_status_title_enabling_wifi));
        }

    }

    @Override
    public void onNetworkChange(NetworkInfo info) {
        updateConnectionStatus();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        EventLogger.logDebug(TAG, "Connected to GoogleApiClient");

        // Fetch the last known location if none has been received yet. Without a
        // location permission nothing further is done here.
        if (currentLocation == null) {
            // Without a location permission it returns early, so updates are not started here
            // either; they can still start from onResume.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            EventLogger.logDebug(TAG, "Users current location " + currentLocation);
        }
        // Updates start only after initServices has marked location ready.
        if (locationReady) {
            startLocationUpdates();
        }
    }

    @Override
    // Called when the connection to Google Play Services could not be made
    public void onConnectionFailed(ConnectionResult result) {
        EventLogger.logDebug(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onInboxMessagePushNotificationClicked(String message) {
        // Campaign messages from a push tap are shown only while push notifications are enabled in
        // app storage.
        if (AppStorage.isPushNotificationsEnabled(this)) {
            com.helpshift.campaigns.Campaigns.showMessage(message, this);
        } else {
            EventLogger.logDebug(TAG, "Campaigns message received but notifications disabled");
        }
    }

    /**
     * Clears the message bar, then calls updateHotspots on a new thread for the given area. Only a
     * JSONException is caught, and it shows a map message through the given activity.
     */
    public void saveHotspotsInBackground(final LatLngCorners corners, final Activity activity) {
        UiHelper.dismissMessageBar(this);
        new Thread(new Runnable() {
            public void run() {
                try {
                    hotspotManager.updateHotspots(corners);
                } catch (JSONException e) {
                    UiHelper.showMapMessage((MainActivity) activity, getString(R.string.alert_unable_to_update_hotspots_message));
                }
            }
        }).start();

    }

    /**
     * Does nothing until onMapReady has created the hotspot manager.
     */
    public void refreshHotspotData() {
        if (hotspotManager != null) {
            hotspotManager.resetSearchButton();
        }
    }

    public void searchBtn(View view) {
        EventLogger.logDebug(TAG, "search button pressed " + view);
        // The controller stays null until the map has loaded, and the button does nothing until
        // then.
        if (searchController != null) {
            searchController.search();
        }

    }

    /*
     * This function onSearchResultSelected is used to get search result information from Search Fragment
     */
    @Override
    public void onSearchResultSelected(SearchFragment.SearchResult result) {
        EventLogger.logDebug(TAG, "Search Fragment Interaction with id:" + result.getId());
        // Moves the map to the chosen result, then hides the keyboard if the search field exists
        // in the current layout.
        searchController.moveToLocation(result.getLocation(), result.getId());
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText locationSearchField = (EditText) findViewById(R.id.LocationEditText);
        if (locationSearchField != null) {
            inputManager.hideSoftInputFromWindow(locationSearchField.getWindowToken(), 0);
        }
    }

    @Override
    public void onDrawerItemSelected(int menuItemResId) {
        // Drawer ids 1 to 4 open usage, settings, help and, only when enabled, the campaigns
        // inbox; any other id is ignored.
        switch (menuItemResId) {
            case 1:
                openUsage();
                break;
            case 2:
                openSettings();
                break;
            case 3:
                openHelp();
                break;
            case 4:
                boolean isHelpshiftEnabled = AppStorage.isHelpshiftEnabled(this);
                if (isHelpshiftEnabled) {
                    com.helpshift.campaigns.Campaigns.showInbox(this);
                }
                break;
        }
    }

    public void customMyLocationButtonClicked(View view) {
        /**
         * - Ensure the location permission has been granted on the device before requesting the users location.
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Location permission has not been granted, request it instead.
            requestLocationPermission();

        } else {
            EventLogger.logDebug(TAG,
                    "LOCATION permission has already been granted. Using location.");
            // Resets the hotspot manager's search button before moving the map.
            refreshHotspotData();

            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            // With both providers off, no fix is attempted and the user is asked to enable
            // location services.
            if (!network_enabled && !gps_enabled) {
                UiHelper.showAlertDialog(this, getString(R.string.alert_location_services_title), getString(R.string.alert_unable_to_update_location_enable_location_services_message));
            } else {
                // Get last known location and build relevant camera position update.
                Criteria criteria = new Criteria();
                String bestProvider = manager.getBestProvider(criteria, true);
                Location gps_loc = null;
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    gps_loc = manager.getLastKnownLocation(bestProvider);
                }
                // The fused location from the client comes first and the platform last known fix
                // second; either needs the map to be ready. The area around the point at zoom 14
                // is loaded in the background as the camera animates there.
                if (currentLocation != null && googleMap != null) {
                    double lat = currentLocation.getLatitude();
                    double lng = currentLocation.getLongitude();
                    LatLng gpsLatLng = new LatLng(lat, lng);
                    CameraUpdate userCurrentLocation = CameraUpdateFactory.newLatLngZoom(gpsLatLng, 14);
                    saveHotspotsInBackground(QuadTreeClusterer.searchAreaAround(new CameraPosition.Builder().target(gpsLatLng).zoom(14).build()), mapFragment.getActivity());
                    googleMap.animateCamera(userCurrentLocation);
                } else if (gps_loc != null && googleMap != null) {
                    double lat = gps_loc.getLatitude();
                    double lng = gps_loc.getLongitude();

                    LatLng gpsLatLng = new LatLng(lat, lng);
                    CameraUpdate userCurrentLocation = CameraUpdateFactory.newLatLngZoom(gpsLatLng, 14);
                    saveHotspotsInBackground(QuadTreeClusterer.searchAreaAround(new CameraPosition.Builder().target(gpsLatLng).zoom(14).build()), mapFragment.getActivity());
                    googleMap.animateCamera(userCurrentLocation);
                } else {
                    if (!network_enabled && !gps_enabled) {
                        UiHelper.showAlertDialog(this, getString(R.string.alert_unable_to_update_location_title), getString(R.string.alert_unable_to_update_location_enable_location_services_message));
                    } else
                        UiHelper.showAlertDialog(this, getString(R.string.alert_unable_to_update_location_title), getString(R.string.alert_unable_to_update_location_message));
                }
            }
        }
    }

    /*
    * Shows the status popup after the diagnose button on the map is tapped.
    */
    public void diagnoseStatus(View view) {
        /*
         * - User has tapped the Diagnose button in the message bar on the map; show the status popup.
         */
        EventLogger.logCrashlyticsEvent(this, TAG, "Diagnose btn pressed on map " + view);
        // Only makes the status popup visible; its text comes from WifiStatusController.
        TextView statusPopup = (TextView) findViewById(R.id.status_popup);
        statusPopup.setVisibility(View.VISIBLE);

    }

    /**
     * Runs a diagnosis only when setup is done and Wi-Fi is on and connected. A device that is not
     * set up goes to the setup path for its carrier and records the connection type, and a device
     * with Wi-Fi off gets the enable-Wi-Fi prompt.
     */
    public void diagnoseUser(View view) {
        // Diagnosis needs setup done, Wi-Fi on and a connection. When diagnosisTool is
        // absent, a generic error is shown instead.
        if (DeviceSetup.getInstance().isSetup(this) && wifiStateMonitor.isWifiEnabled()) {
            if (wifiStateMonitor.isConnected()) {
                if (diagnosisTool != null) {
                    diagnosisTool.runDiagnosis();
                } else {
                    UiHelper.showAlertFromBackground(this, getString(R.string.alert_generic_error_title), getString(R.string.alert_unable_to_access_your_account));
                }
            } else {
                UiHelper.showAlertDialog(this, getString(R.string.alert_wifi_not_connected_title), getString(R.string.alert_wifi_not_connected_message));
            }
        } else if (!DeviceSetup.getInstance().isSetup(this)) {
            if (HotspotRadioControl.isCarrierAllowed(this)) {
                EventLogger.logCrashlyticsEvent(this, TAG, "Sim is Virgin Mobile");
                // The connection type is saved before the setup screen starts so that the setup
                // screen can read it; the carrier choice matches startSetupFlow.
                DeviceSetup.getInstance().setConnectionType(this, DeviceSetup.ConnectionType.MOBILE);
                startActivity(new Intent(this, WiFiSetupActivity.class));
            } else {
                EventLogger.logCrashlyticsEvent(this, TAG, "broadband User");
                DeviceSetup.getInstance().setConnectionType(this, DeviceSetup.ConnectionType.MEDIA);
                startActivity(new Intent(this, VmBroadbandCustomerLogin.class));
            }
        } else {
            UiHelper.showConfirmDialog(this,
                    getString(R.string.alert_enable_wifi_title),
                    getString(R.string.alert_enable_wifi_message),
                    Action.ENABLE_WIFI);
        }
    }

    /**
     * Button handler that clears search results.
     */
    public void dismissSearchResults(View view) {
        clearSearchResults();
    }


    /**
     * Wraps the Play Services error dialog as a fragment. The error code goes into the arguments
     * so that it survives the fragment being recreated.
     */
    public static class ErrorDialogFragment extends com.google.android.gms.common.SupportErrorDialogFragment {

        static ErrorDialogFragment newInstance(int errorCode) {
            Bundle args = new Bundle();
            args.putInt("status", errorCode);
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = getArguments().getInt("status");

            // Display the error dialog
            return com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(errorCode,
                    getActivity(),
                    0);
        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismissing the dialog finishes the host activity, so a recoverable Play Services
            // error still ends the screen if the user does not resolve it.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }


    /**
     * Starts setup when app storage says setup is not complete. Otherwise it hides the status
     * controller if Wi-Fi is on, or asks to enable Wi-Fi.
     */
    public void gotoSetup(View view) {
        if (!AppStorage.isSetupComplete(this)) {
            startSetupFlow();
        } else {
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                wifiStatusController.hide();
            } else {
                UiHelper.showConfirmDialog(this,
                        getString(R.string.alert_enable_wifi_title),
                        getString(R.string.alert_enable_wifi_message),
                        Action.ENABLE_WIFI);

            }
        }
    }

    public void clearSearchResults() {
        // Clear results from drawer
        SearchFragment searchFragment = (SearchFragment) getFragmentManager().findFragmentByTag("searchResults");
        if (searchFragment != null) {
            searchFragment.clear();
        }
        // Hide response area
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText locationSearchField = (EditText) findViewById(R.id.LocationEditText);
        // Empties and unfocuses the search field, then hides the keyboard using the field's window
        // token.
        locationSearchField.setText("");
        locationSearchField.clearFocus();
        inputManager.hideSoftInputFromWindow(locationSearchField.getWindowToken(), 0);
    }

    public void refreshSearch() {
        searchController.search();
    }

    /**
     * Does nothing before onMapReady. Otherwise it loads hotspots for the visible map area in the
     * background and logs that area's description.
     */
    public void fetchVisibleAreaHotspots() {
        if (googleMap != null) {
            LatLngCorners searchCorners = QuadTreeClusterer.visibleSearchArea(googleMap);
            saveHotspotsInBackground(searchCorners, this);
            EventLogger.logCrashlyticsEvent(this, TAG, "Marker update button tapped " + searchCorners.describe());
        }
    }

    public void updateHotspotMarkers(View view) {
        fetchVisibleAreaHotspots();
    }

    /**
     * Posts the marker redraw to the UI thread for the hotspot manager's current region. Any
     * exception there becomes a toast rather than a crash.
     */
    public void updateHotspotMarkersOnUi() {
        final MainActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    LatLngCorners corners = hotspotManager.getCurrentRegion();
                    hotspotManager.updateHotspotMarkers(activity, corners);
                } catch (Exception e) {
                    UiHelper.showToast(activity, getString(R.string.alert_unable_to_update_hotspots_message));
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape moves the navigation into the static panel and portrait moves it back into the
        // drawer; any other orientation value leaves it where it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            moveNavigationToStatic();
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            moveNavigationToDrawer();
        }
    }
}
