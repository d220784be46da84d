/*
 * Walks the setup flows end to end against servers started once for the class from
 * StandInServers.DEFAULT_DATA_DIR. Broadband login hands its Intent to MediaCustomerSetupActivity,
 * whose reply starts InstallProfileActivity, which saves Wi-Fi configurations through WifiManager.
 * A wrong password leads instead to AuthenticationUnsuccessfulActivity and back to the login form.
 * Screens started after a server reply are fetched with Screens.nextStarted, which polls the main
 * looper, while screens started straight from a click are read off the activity's shadow. Profiles
 * held by Wfs and values in AppStorage are checked after each flow.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.WifiConfigs;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.AuthenticationUnsuccessfulActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.InstallProfileActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MediaCustomerSetupActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.VmBroadbandCustomerLogin;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.WiFiSetupActivity;
import com.virginmedia.simplewifi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once before any test in the class, so every test below talks to the same running
        // servers.
        StandInServers.start(new File(StandInServers.DEFAULT_DATA_DIR));
    }

    /** Types into the broadband login form, taps Log in and returns the screen it starts. */
    private static Intent logIn(String user, String password) {
        VmBroadbandCustomerLogin login = Robolectric.setupActivity(VmBroadbandCustomerLogin.class);
        ((EditText) login.findViewById(R.id.broadband_username)).setText(user);
        ((EditText) login.findViewById(R.id.broadband_password)).setText(password);
        login.findViewById(R.id.broadband_login_button).performClick();
        // With an empty password the form is expected to flag the field and start nothing, which
        // is why logIn then returns null.
        if (password.isEmpty()) {
            assertNotNull(((EditText) login.findViewById(R.id.broadband_password)).getError());
        }
        // Null when the click started no screen.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void broadbandLoginInstallsProfilesOrShowsTheFailure() throws Exception {
        assertNull(logIn("alice@example.com", ""));

        Intent setup = logIn("alice@example.com", "Garden-Path-42");
        assertEquals(MediaCustomerSetupActivity.class.getName(), setup.getComponent().getClassName());
        // setup() takes the screen through create, start and resume with the login's Intent, and
        // the screen it moves on to is then awaited with Screens.nextStarted.
        Robolectric.buildActivity(MediaCustomerSetupActivity.class, setup).setup();
        Intent install = Screens.nextStarted();
        assertEquals(InstallProfileActivity.class.getName(), install.getComponent().getClassName());

        InstallProfileActivity installer = Robolectric.buildActivity(InstallProfileActivity.class, install).setup().get();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<String> ssids = new ArrayList<>();
        // Each saved network must carry the "vmedwifi/" prefix followed by the login name as its
        // EAP identity.
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            ssids.add(config.SSID);
            assertEquals("vmedwifi/alice@example.com", config.enterpriseConfig.getIdentity());
        }
        // WifiConfiguration keeps SSIDs wrapped in double quotes, and the two profiles must come
        // back in this order.
        assertEquals("[\"Simple WiFi\", \"Simple WiFi Hidden\"]", ssids.toString());
        assertTrue(AppStorage.isSetupComplete(installer));
        installer.findViewById(R.id.profile_install_okay_btn).performClick();
        assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // The wrong password goes through the same setup screen, and logIn's Intent is passed on
        // without checking which screen it names.
        Robolectric.buildActivity(MediaCustomerSetupActivity.class, logIn("alice@example.com", "wrong")).setup();
        Intent failure = Screens.nextStarted();
        AuthenticationUnsuccessfulActivity failed =
                Robolectric.buildActivity(AuthenticationUnsuccessfulActivity.class, failure).setup().get();
        assertEquals(failed.getString(R.string.invalid_credentials),
                ((TextView) failed.findViewById(R.id.profile_install_body1)).getText().toString());
        failed.findViewById(R.id.profile_install_okay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife re-enables clicks on the main thread
        // Okay on the failure screen leads back to the broadband login form.
        assertEquals(VmBroadbandCustomerLogin.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void failedInstallRemovesTheMatchingSavedNetworkBeforeItsRetry() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Saves a network with the same name as the first fetched profile, then makes every later
        // addNetwork call fail.
        wifi.addNetwork(WifiConfigs.createWifiConfiguration("Simple WiFi", "old", "old", "WPA_EAP", "TTLS", "MSCHAPv2", "", 0, false));
        shadowOf(wifi).setAddNetworkFailure();
        // Fetches the profiles synchronously with toBlocking().single() and stores them in Wfs,
        // skipping the login screens.
        Wfs.setProfiles(Wfs.getInstance().getWfsApi()
                .fetchProfiles("alice@example.com", "Garden-Path-42").toBlocking().single().profiles);

        Robolectric.buildActivity(InstallProfileActivity.class,
                new Intent().putExtra("wifi_profile_username_prefix", "vmedwifi/")).setup();
        // The earlier saved network is gone and the failed add saved nothing, so the list is
        // empty.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertEquals(AuthenticationUnsuccessfulActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void mobileSetupIdentifiesTheSimAndLogsIn() throws Exception {
        Robolectric.setupActivity(WiFiSetupActivity.class);
        Intent install = Screens.nextStarted();
        assertEquals(InstallProfileActivity.class.getName(), install.getComponent().getClassName());
        // Mobile setup passes an empty prefix, unlike the "vmedwifi/" identity prefix of the
        // broadband flow.
        assertEquals("", install.getStringExtra("wifi_profile_username_prefix"));
        assertEquals("Simple WiFi Mobile", Wfs.getProfiles().get(0).ssid);
        // whoami gave the SIM's subscriber, whose number and password logged in
        assertEquals("447700900123", AppStorage.getUsername(RuntimeEnvironment.getApplication()));
        assertEquals("Sim-Secret-19", AppStorage.getStoredPassword(RuntimeEnvironment.getApplication()));
    }
}
