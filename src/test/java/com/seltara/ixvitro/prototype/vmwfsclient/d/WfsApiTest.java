/*
 * Exercises WfsApi against the servers StandInServers starts once for the class. A login with the
 * first account must return two profiles, the first with SSID "Simple WiFi", and diagnoseMedia
 * must then include the up-to-date profile message. The second account is suspended and gets no
 * profiles, and a wrong password must fail with the app's invalid_credentials text.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.d;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseResponse;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.ProfilesResponse;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.DiagnoseResponse.ReturnCode;
import com.virginmedia.simplewifi.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WfsApiTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start(new File(StandInServers.DEFAULT_DATA_DIR));
    }

    /**
     * JUnit builds a new test object per test, so this is read from the application Robolectric
     * creates for that test.
     */
    private final WfsApi api = Wfs.getInstance().getWfsApi();

    @Test
    public void broadbandLoginReturnsTheAccountsProfilesAndDiagnoseItsMessages() {
        ProfilesResponse profiles = api.fetchProfiles("alice@example.com", "Garden-Path-42")
                .toBlocking().single();
        assertEquals("Simple WiFi", profiles.profiles.get(0).ssid);
        assertEquals(2, profiles.profiles.size());

        // diagnoseMedia takes no credentials; it is called after the login within the same test.
        DiagnoseResponse diagnosis = api.diagnoseMedia().toBlocking().single();
        List<String> messages = new ArrayList<>();
        for (ReturnCode code : diagnosis.returnCodes.returnCode) {
            messages.add(code.message);
        }
        assertTrue(messages.toString(), messages.contains("Your Wi-Fi profile is up to date."));
    }

    @Test
    public void suspendedAccountGetsNoProfilesAndWrongPasswordIsRejected() {
        ProfilesResponse suspended = api.fetchProfiles("bob@example.com", "River-Stone-7")
                .toBlocking().single();
        // A suspended account gets a response rather than an error: profiles is null and the first
        // return code carries the reason.
        assertNull(suspended.profiles);
        assertEquals("Account suspended", suspended.returnCodes.get(0).message);
        try {
            api.fetchProfiles("alice@example.com", "wrong").toBlocking().single();
            fail();
        } catch (RuntimeException e) {
            assertEquals(Wfs.getInstance().getString(R.string.invalid_credentials), e.getCause().getMessage());
        }
    }
}
