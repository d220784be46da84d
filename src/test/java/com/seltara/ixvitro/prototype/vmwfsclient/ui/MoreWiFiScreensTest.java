/*
 * Drives the AboutExtraWiFi screen under Robolectric through three outcomes in one test, so the
 * order matters: AppStorage keeps what each step saved for the next one. Declining starts
 * MainActivity and finishes the screen. Accepting with the box unticked only shows the prompt
 * dialog and saves nothing. Accepting with the box ticked makes both AppStorage.isTandcAccepted
 * and isCvnEnabled read true, and after that a freshly created screen forwards to MainActivity on
 * its own.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;

import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.AboutExtraWiFi;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.MainActivity;
import com.virginmedia.simplewifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreWiFiScreensTest {

    @Test
    public void termsNeedTheBoxTickedAndDeclineReturnsToTheMap() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any screen is created, so every AboutExtraWiFi below starts with coarse
        // location already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        AboutExtraWiFi declined = Robolectric.setupActivity(AboutExtraWiFi.class);
        declined.findViewById(R.id.button_no_thanks).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(declined).getNextStartedActivity().getComponent().getClassName());
        assertTrue(declined.isFinishing());
        // Runs the tasks still queued on the main looper before the next screen is set up.
        shadowOf(Looper.getMainLooper()).idle();

        AboutExtraWiFi terms = Robolectric.setupActivity(AboutExtraWiFi.class);
        terms.findViewById(R.id.accept_tandcs).performClick();
        assertEquals(terms.getString(R.string.terms_and_conditions_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The unticked box leaves the stored acceptance false, so the dialog is the only effect of
        // the click.
        assertFalse(AppStorage.isTandcAccepted(app));
        shadowOf(Looper.getMainLooper()).idle();

        ((CheckBox) terms.findViewById(R.id.tandc_checkBox)).setChecked(true);
        terms.findViewById(R.id.accept_tandcs).performClick();
        assertTrue(AppStorage.isTandcAccepted(app));
        assertTrue(AppStorage.isCvnEnabled(app));
        // accepted: the opt-in now goes straight on to the map
        AboutExtraWiFi again = Robolectric.setupActivity(AboutExtraWiFi.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
