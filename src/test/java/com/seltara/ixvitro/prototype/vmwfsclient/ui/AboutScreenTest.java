/*
 * Sets the SIM operator code and names on Robolectric's TelephonyManager shadow, starts
 * AboutActivity with setupActivity and checks each text view: OS version, operator code,
 * manufacturer and model, installation id, and the app name, about text and support text from
 * string resources.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.AboutActivity;
import com.virginmedia.simplewifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    /**
     * The unchecked cast means an id not in the layout, or a view that is not a TextView, fails
     * with an exception rather than an assertion.
     */
    private static String text(AboutActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceDetails() {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator string is shown verbatim after "MCC/MNC: ", and the carrier line starts
        // with the SIM operator name, a slash and the network operator name.
        shadowOf(telephony).setSimOperator("23410");
        shadowOf(telephony).setSimOperatorName("Acme");
        shadowOf(telephony).setNetworkOperatorName("Acme Roam");

        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("OS Version: " + Build.VERSION.RELEASE, text(about, R.id.about_os_version));
        assertEquals("MCC/MNC: 23410", text(about, R.id.about_carrier_code));
        assertEquals("Phone Model: (" + Build.MANUFACTURER + ") " + Build.MODEL, text(about, R.id.about_phone_model));
        assertEquals("Device Id: " + DeviceSetup.getInstallationId(app), text(about, R.id.about_device_id));
        assertEquals(about.getString(R.string.app_name), text(about, R.id.vm_wifi_about_logo_txt));
        assertEquals(about.getString(R.string.about_text), text(about, R.id.vm_wifi_about_logo_txt_body));
        assertEquals(about.getString(R.string.about_support_information), text(about, R.id.about_support_information));
        // Only a prefix is checked, so the carrier line may carry more after the two names.
        assertTrue(text(about, R.id.about_carrier).startsWith("Carrier: Acme/Acme Roam"));
    }
}
