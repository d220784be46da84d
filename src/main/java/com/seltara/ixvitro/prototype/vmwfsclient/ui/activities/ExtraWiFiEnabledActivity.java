/*
 * Shows the screen confirming the extra Wi-Fi setting. onCreate sets the layout and styles the
 * welcome text and accept button with BaseActivity's typefaces. advancedWiFiSetupComplete opens
 * SettingsActivity.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.virginmedia.simplewifi.R;

public class ExtraWiFiEnabledActivity extends BaseActivity {


    /**
     * Takes a View and returns void, the shape a layout onClick attribute calls. It starts
     * SettingsActivity without finishing this screen, so back returns here.
     */
    public void advancedWiFiSetupComplete(View view){
        startActivity(new Intent(ExtraWiFiEnabledActivity.this, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra_wi_fi_enabled);
        initScreen();

        TextView termsOfServiceWelcome = (TextView) findViewById(R.id.term_of_service_welcome);
        TextView termsOfServiceBody = (TextView) findViewById(R.id.term_of_service_body);

        termsOfServiceWelcome.setTypeface(getTitleTypeface());

        Button acceptTAndCs = (Button) findViewById(R.id.accept_tandcs);
        acceptTAndCs.setTypeface(getButtonTypeface());
        // Clearing the transformation method shows the button label as written, without a
        // transformation such as the theme's upper-casing.
        acceptTAndCs.setTransformationMethod(null);

    }


}
