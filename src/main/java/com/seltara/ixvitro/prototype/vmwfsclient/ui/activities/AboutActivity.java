/*
 * Shows the About screen. The app name, about text and support text are set once in onCreate. The
 * version and device details (OS version, carrier, MCC/MNC, device id, model) are rewritten in
 * onResume each time the screen comes back to the front. All text goes through setTextById, and
 * the device values come from the DeviceSetup singleton.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.virginmedia.simplewifi.R;

public class AboutActivity extends BaseActivity {


    private void setTextTypeface(int id, Typeface bold) {
        TextView view = (TextView) findViewById(id);
        view.setTypeface(bold);
    }

    /**
     * Each id must name a TextView in activity_about, and setContentView must run first or
     * findViewById finds nothing.
     */
    private void setTextById(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        EventLogger.logScreenView(this, "About Screen");
        setupToolbar();
        setTextById(R.id.vm_wifi_about_logo_txt, getString(R.string.app_name));
        setTextById(R.id.vm_wifi_about_logo_txt_body, getAboutText());
        setTextById(R.id.about_support_information, getString(R.string.about_support_information));
    }

    @Override
    protected void onResume() {
        super.onResume();

        setTextById(R.id.vm_wifi_about_body2, "Version 8.0.4");


        setTextById(R.id.about_os_version, "OS Version: " + DeviceSetup
                .getInstance()
                .getAndroidVersion());
        setTextById(R.id.about_carrier, "Carrier: " + DeviceSetup.getInstance().getOperatorName(this));
        setTextById(R.id.about_carrier_code, "MCC/MNC: " + DeviceSetup.getInstance().getCarrierCode(this));
        // The line labelled device id shows whatever getCarrierIdOrDefault returns.
        setTextById(R.id.about_device_id, "Device Id: " + DeviceSetup.getInstance().getCarrierIdOrDefault(this));
        setTextById(R.id.about_phone_model, "Phone Model: (" + DeviceSetup.getInstance().getManufacturer() + ") " + DeviceSetup.getInstance().getModel());
    }

}
