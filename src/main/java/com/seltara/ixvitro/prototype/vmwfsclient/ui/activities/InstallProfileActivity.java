/*
 * Installs each downloaded hotspot profile as a saved Wi-Fi network and then sends the user on to
 * the next screen. On every onResume, installAllProfiles walks the profiles held by Wfs and builds
 * a WifiConfiguration for each one. Each configuration uses the stored password and a username
 * built in onCreate from an intent prefix plus the stored username. The first failure opens the
 * error screen and ends the loop. On a mobile connection the activity may then connect to
 * EulaManager, whose onConnected callback can turn the cvn setting on. Back, Up and the okay
 * button all lead to finishInstallation, which clears the task and opens AboutExtraWiFi or
 * MainActivity.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.exceptions.HotspotDataException;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.WifiProfile;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.EulaManager;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.WifiConfigs;
import com.virginmedia.simplewifi.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InstallProfileActivity extends BaseActivity implements EulaManager.EasyWiFiListener {

    private WifiManager wifiManager;
    /**
     * SSIDs added in the current pass. The list is cleared at the start of each installAllProfiles
     * and reported by finishInstallation.
     */
    private ArrayList<String> installedSsids;
    /**
     * Set once in onCreate and used as the identity for every profile.
     */
    private String profileUsername;

    @Bind(R.id.profile_install_welcome)
    TextView mProfileInstallWelcome;

    @Bind(R.id.profile_install_body1)
    TextView mProfileInstallBody1;

    @Bind(R.id.profile_install_body2)
    TextView mProfileInstallBody2;

    @Bind(R.id.profile_install_okay_btn)
    AppCompatButton mProfileInstallOkayBtn;

    /**
     * addNetwork returns -1 on failure. Every success saves the configuration and marks setup
     * complete, so one installed profile is enough to mark it, even if later ones fail.
     */
    private boolean tryAddNetwork(WifiConfiguration config) {
        int nid = wifiManager.addNetwork(config);
        if (nid != -1) {
            wifiManager.enableNetwork(nid, false); //does not disable other networks
            wifiManager.saveConfiguration();
            AppStorage.markSetupComplete(this);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the network is added, either directly or after a matching saved
     * network is removed. A HotspotDataException raised while building the configuration is logged
     * and gives false.
     */
    private boolean installProfile(String name, WifiProfile profile) {

        String ssid = profile.ssid;
        String password = AppStorage.getStoredPassword(this);
        String keyManagement = profile.key_management;
        String eapMethod = profile.eap_method;
        String phase2Auth = profile.phase2_auth;
        String caCert = profile.cert;

        EventLogger.logDebug("Install Profile Activity", "Unformatted certificate\n" + caCert + "\n");

        // An empty cert means no certificate and is passed on unchanged. Otherwise the body is
        // split into 64-character lines and wrapped in PEM markers; a 130-character body becomes
        // lines of 64, 64 and 2 characters.
        if (!caCert.equals("")) {
            caCert = caCert.replaceAll("(.{64})", "$1\n");
            caCert = "-----BEGIN CERTIFICATE-----\n" + caCert + "\n-----END CERTIFICATE-----";

            EventLogger.logDebug("Install Profile Activity", "Formatted certificate\n" + caCert);
        }
        try {

            // True when there is no secure lock screen on API 21 or later. The last argument is
            // therefore its negation.
            boolean lockScreenUnsecured = isLockScreenUnsecured();
            WifiConfiguration config = WifiConfigs.createWifiConfiguration(ssid, name, password, keyManagement, eapMethod, phase2Auth, caCert, profile.hidden, !lockScreenUnsecured);

            if (tryAddNetwork(config)) {
                return true;
            }

            // If adding failed and a saved network matches on SSID and EAP method, that network is
            // removed and one retry is made.
            int matchingNetworkId = hasMatchingNetwork(config);
            if (matchingNetworkId != -1) {
                // If the matching network cannot be removed, no retry is made and the method
                // returns false.
                if (wifiManager.removeNetwork(matchingNetworkId)) {
                    if (tryAddNetwork(config)) {
                        return true;
                    }
                }
            }

        } catch (HotspotDataException ex) {
            EventLogger.logError("Install Profile Activity", "Profile installation failure : ", ex);
        }
        return false;
    }

    /**
     * Matches on SSID and EAP method only and returns the saved network's id, or -1 when none
     * matches. A null list from the wifi manager counts as no match.
     */
    private int hasMatchingNetwork(WifiConfiguration candidate) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            Iterator<WifiConfiguration> iterator = configs.iterator();
            while (iterator.hasNext()) {
                WifiConfiguration config = iterator.next();
                if (candidate.SSID.equals(config.SSID)
                        && candidate.enterpriseConfig.getEapMethod() == config.enterpriseConfig.getEapMethod()) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    private boolean isMobileNetwork() {
        // Asked fresh on each call, so the answer can change between the two calls in
        // finishInstallation.
        return DeviceSetup.getInstance().getConnectionType(this) == DeviceSetup.ConnectionType.MOBILE;
    }

    private void installAllProfiles() {
        // Runs on every resume, so returning here from the error screen starts a new pass with an
        // empty list.
        installedSsids.clear();
        if (Wfs.getProfiles() != null) {
            for (WifiProfile hotspot : Wfs.getProfiles()) {
                if (installProfile(profileUsername, hotspot)) {
                    installedSsids.add(hotspot.ssid);
                } else {
                    showInstallError();
                    // Stops at the first failure; SSIDs added before it stay in the list, and
                    // promptForIxvirio still runs.
                    break;
                }
            }
            promptForIxvirio();
        } else {
            // A null profile list counts as a failure and skips the prompt.
            showInstallError();
        }
    }

    private void promptForIxvirio() {
        // Only on mobile with cvn off. With the T&Cs accepted it connects to EulaManager using
        // this activity as listener; otherwise it only relabels the button.
        if (isMobileNetwork() && !AppStorage.isCvnEnabled(this)) {
            if (AppStorage.isTandcAccepted(this)) {
                EulaManager.connect(this, this);
            } else {
                mProfileInstallOkayBtn.setText(R.string.get_more_wifi);
            }
        }
    }

    private boolean isLockScreenUnsecured() {

        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // Before API 21 this is false even without a secure lock, so installProfile then passes
        // true as the last argument.
        return !mKeyguardManager.isKeyguardSecure() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void showInstallError() {

        // This activity is not finished, so it stays beneath the error screen and resumes when the
        // user comes back.
        Intent intent = new Intent(this, AuthenticationUnsuccessfulActivity.class);
        intent.putExtra("message", getString(R.string.install_unsuccessful_profiles));
        intent.putExtra("profileError", true);
        startActivity(intent);
    }

    private boolean isSignupComplete() {
        // Defaults to false when "signup-complete" was never written to the "hotspot" preferences.
        return getSharedPreferences("hotspot", Context.MODE_PRIVATE).getBoolean("signup-complete", false);
    }

    @Override
    public void onConnected() {
        EventLogger.logDebug("Install Profile Activity", "Ixvirio service started");

        // Acts only when EulaManager needs no connection and its cvn is off.
        if (!EulaManager.needsConnection()) {
            if (!EulaManager.isCvnEnabled()) {
                EventLogger.logDebug("Install Profile Activity", "cvn enabled");
                // setCvnEnabled(true) runs on a new thread; the local flag below is set at once,
                // without waiting for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EulaManager.setCvnEnabled(true);
                    }
                }).start();
                // promptForIxvirio checks this flag, so later passes skip connecting again.
                AppStorage.setCvnEnabled(this, true);
            }
        }
    }

    @Override
    public void onDisconnected() {
        EventLogger.logDebug("Install Profile Activity", "Ixvirio service stopped");
    }

    @Override
    public void onSettingsChanged() {
    }

    public void finishInstallation() {
        EventLogger.logScreenView(this, "Finish Installation Screen");

        String userType = isMobileNetwork() ? "Mobile" : "Media";
        boolean lockScreenUnsecured = isLockScreenUnsecured();
        EventLogger.logCustomerInfo(getApplicationContext(), userType, installedSsids, !lockScreenUnsecured);

        Intent intent;
        // Same three conditions as the button relabel in onCreate, so the "get more wifi" label
        // there matches this AboutExtraWiFi route.
        if (isMobileNetwork() && !AppStorage.isTandcAccepted(this) && !isSignupComplete()) {
            intent = new Intent(this, AboutExtraWiFi.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // Clearing the task removes this screen and the ones before it, so Back cannot return to
        // the install screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(co.ixvitro.om.R.anim.abc_fade_in, co.ixvitro.om.R.anim.abc_fade_out);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always finishes the installation and never just closes the screen.
        finishInstallation();
    }

    @OnClick(R.id.profile_install_okay_btn)
    public void onClick() {
        finishInstallation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_profile);

        ButterKnife.bind(this);

        EventLogger.logDebug("startup procedure", "Starting Install Profile Activity");
        EventLogger.logScreenView(this, "Install Profile Screen");

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        installedSsids = new ArrayList<>();

        setupToolbar();
        //offer more wifi on mobile when sign-up is incomplete and the T&Cs are not accepted
        if (isMobileNetwork() && !isSignupComplete() && !AppStorage.isTandcAccepted(this)) {

            mProfileInstallOkayBtn.setText(R.string.get_more_wifi);
        }

        // The intent must carry extras. MediaCustomerSetupActivity passes "vmedwifi/", which gives
        // "vmedwifi/" followed by the stored username.
        profileUsername = getIntent().getExtras().getString(
                "wifi_profile_username_prefix") + AppStorage.getUsername(this);

        EventLogger.logCrashlyticsEvent(this, "Install Profile Activity", "Starting install profile activity");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up behaves like Back, so it also ends in finishInstallation.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        installAllProfiles();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with EulaManager.connect in promptForIxvirio, but it runs even when connect was
        // never called.
        EulaManager.disconnect(this);
    }
}
