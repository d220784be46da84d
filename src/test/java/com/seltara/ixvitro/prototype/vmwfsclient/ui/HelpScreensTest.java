/*
 * Drives HelpActivity's buttons. After a completed broadband set-up, troubleshoot must show the
 * account diagnosis dialog with the up-to-date profile message. With in-app help enabled, the FAQ
 * and contact buttons must each start Helpshift's ParentActivity, which is then built from the
 * started intent.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.helpshift.support.activities.ParentActivity;
import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.HelpActivity;
import com.virginmedia.simplewifi.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    @Test
    public void troubleshootShowsTheAccountDiagnosis() throws Exception {
        StandInServers.start(new File(StandInServers.DEFAULT_DATA_DIR));
        Application app = RuntimeEnvironment.getApplication();
        // the state a finished broadband set-up leaves
        Wfs.getInstance().getWfsApi().fetchProfiles("alice@example.com", "Garden-Path-42").toBlocking().single();
        // The connection type and completion flag are set as MapScreenHost.broadbandAccount sets
        // them, though the login comes first here.
        DeviceSetup.getInstance().setConnectionType(app, DeviceSetup.ConnectionType.MEDIA);
        AppStorage.markSetupComplete(app);

        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        help.findViewById(R.id.help_troubleshoot_button).performClick();
        // The diagnosis arrives later, so the test waits with Screens.waitFor until an alert
        // dialog exists before reading the latest one.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(help.getString(R.string.alert_account_diagnostic_results_title), shadowOf(result).getTitle().toString());
        assertTrue(shadowOf(result).getMessage().toString().contains("Your Wi-Fi profile is up to date."));
    }

    @Test
    public void faqAndContactOpenHelpshiftWhenInAppHelpIsOn() throws Exception {
        AppStorage.setHelpshiftEnabled(RuntimeEnvironment.getApplication(), true);
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // Each button is clicked in turn and Screens.nextStarted takes the intent that click
        // started, so each assertion checks its own click.
        for (int button : new int[]{R.id.help_faq_button, R.id.contact_button}) {
            help.findViewById(button).performClick();
            Intent screen = Screens.nextStarted();
            assertEquals(ParentActivity.class.getName(), screen.getComponent().getClassName());
            // Building ParentActivity with the intent and running setup checks that Helpshift's
            // screen starts from it without throwing.
            Robolectric.buildActivity(ParentActivity.class, screen).setup();
        }
    }
}
