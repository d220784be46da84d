/*
 * Usage screen backed by the shared WfsApi from Wfs. Each time the screen comes to the front it
 * records the current counters and redraws the figures. The reset button redraws them whether or
 * not the reset succeeded. The tracking switch passes each change straight to WfsApi.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.d.WfsApi;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.virginmedia.simplewifi.R;

import data.usage.UsageStatsException;

/**
 * The drawer's usage screen: Wi-Fi and mobile data used since the last reset (in KB, as the usage
 * tracker keeps it), the tracking switch and a reset.
 */
public class UsageActivity extends BaseActivity {

    private static final String TAG = "Usage Activity";

    /**
     * Taken from Wfs in onCreate, so the application must have finished its own onCreate first.
     */
    private WfsApi usage;
    private TextView wifiText;
    private TextView mobileText;
    private TextView sinceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage);
        EventLogger.logScreenView(this, "Usage Screen");
        setupToolbar();

        usage = Wfs.getInstance().getWfsApi();
        wifiText = (TextView) findViewById(R.id.usage_wifi);
        mobileText = (TextView) findViewById(R.id.usage_mobile);
        sinceText = (TextView) findViewById(R.id.usage_since);

        SwitchCompat trackingSwitch = (SwitchCompat) findViewById(R.id.usage_tracking);
        // Set before the listener is attached, so the initial state is not written back to WfsApi.
        trackingSwitch.setChecked(usage.isUsageTrackingEnabled(this));
        trackingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usage.setUsageTrackingEnabled(UsageActivity.this, isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current counters are recorded, so the screen shows the usage up to now.
        usage.syncUsage(this);
        showUsage();
    }

    private void showUsage() {
        wifiText.setText(getString(R.string.usage_wifi, usage.getWifiUsage(this)));
        mobileText.setText(getString(R.string.usage_mobile, usage.getMobileUsage(this)));
        // A negative value means no reset has been recorded, and the screen shows
        // usage_never_reset. Otherwise the value is a time in milliseconds, shown as date then
        // time in the formats chosen by the device's locale and 24-hour setting.
        long resetAt = usage.getLastResetDate(this);
        sinceText.setText(resetAt < 0 ? getString(R.string.usage_never_reset)
                : getString(R.string.usage_since, DateFormat.getDateFormat(this).format(resetAt)
                        + " " + DateFormat.getTimeFormat(this).format(resetAt)));
    }

    public void resetBtn(View view) {
        try {
            // If the reset throws, the screen warns the user, and showUsage below still shows
            // whatever the tracker now holds.
            usage.resetUsage(this);
        } catch (UsageStatsException e) {
            EventLogger.logWarning(TAG, "Unable to reset usage: " + e.getMessage());
            Toast.makeText(this, R.string.usage_reset_failed, Toast.LENGTH_LONG).show();
        }
        showUsage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled the same way as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
