/*
 * Settings screen whose two switches write straight to AppStorage on every change. The More Wi-Fi
 * button picks its target from whether the terms are accepted. The from_ixvirio extra is read once
 * in onCreate and changes Back and Up, bringing the map to the front before this screen closes.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.virginmedia.simplewifi.R;

/**
 * The drawer's settings: More Wi-Fi (its settings once the terms are accepted, the opt-in
 * otherwise) and the push notification and in-app help switches. The More Wi-Fi screens come back
 * here with the extra "from_ixvirio"; leaving then returns to the map, which they left.
 */
public class SettingsActivity extends BaseActivity {

    private boolean fromIxvirio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        EventLogger.logScreenView(this, "Settings Screen");
        setupToolbar();
        fromIxvirio = getIntent().getBooleanExtra("from_ixvirio", false);

        SwitchCompat pushSwitch = (SwitchCompat) findViewById(R.id.settings_push_notifications);
        // The stored value is applied before the listener is attached, so showing the screen does
        // not write it back.
        pushSwitch.setChecked(AppStorage.isPushNotificationsEnabled(this));
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppStorage.setPushNotificationsEnabled(SettingsActivity.this, isChecked);
            }
        });

        SwitchCompat helpshiftSwitch = (SwitchCompat) findViewById(R.id.settings_helpshift);
        helpshiftSwitch.setChecked(AppStorage.isHelpshiftEnabled(this));
        helpshiftSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppStorage.setHelpshiftEnabled(SettingsActivity.this, isChecked);
            }
        });
    }

    public void moreWiFiBtn(View view) {
        // The target is chosen on each tap, so accepting the terms elsewhere changes it next time
        // without recreating this screen.
        Class<?> target = AppStorage.isTandcAccepted(this) ? AdvancedSettingsActivity.class : AboutExtraWiFi.class;
        startActivity(new Intent(this, target));
    }

    @Override
    public void onBackPressed() {
        if (fromIxvirio) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP finishes the screens stacked above an existing MainActivity and brings it
            // forward; super.onBackPressed then finishes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it follows the same from_ixvirio route as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
