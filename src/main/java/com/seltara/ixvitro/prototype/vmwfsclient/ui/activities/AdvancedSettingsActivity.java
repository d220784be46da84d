/*
 * Drives the settings screen for the hotspot service through static EulaManager calls. onCreate
 * binds the views and connects. onStart syncs the three switches from the service and attaches
 * listeners that write user changes back. onResume starts a 4-second poll of the master state and
 * a receiver for status broadcasts, and onPause stops both. Every redraw of the switches goes
 * through updateSwitches; onDestroy disconnects.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotSettings;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.EulaManager;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.virginmedia.simplewifi.R;

public class AdvancedSettingsActivity extends BaseActivity implements EulaManager.EasyWiFiListener {

    private static final String TAG = "Advanced Settings Activity";
    @Bind(R.id.ixvirio_enable_wifi) SwitchCompat autoEnableSwitch;
    @Bind(R.id.ixvirio_settings_locations) SwitchCompat locationSwitch;
    @Bind(R.id.ixvirio_settings_connect) SwitchCompat masterSwitch;
    @Bind(R.id.more_wifi_message) TextView moreWiFiMessage;
    /**
     * Holds the last active state seen from status broadcasts, starting false; comparing against
     * it lets the receiver notice only transitions.
     */
    private boolean hotspotActive = false;
    private final BroadcastReceiver statusReceiver =
            new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {

                    boolean needRefresh = false;

                    String action = intent.getAction();
                    if (action.equals(HotspotService.HOTSPOT_STATUS)) {

                        // A broadcast without a status extra gives -1, which matches no case
                        // below, so it changes nothing and triggers no refresh.
                        int status = intent.getIntExtra("status", -1);
                        // refresh only when the active state of the hotspot flips
                        switch (status) {
                            case HotspotService.HOTSPOT_STATUS_ONLINE:
                            case HotspotService.HOTSPOT_STATUS_CELLULAR:
                                // For example, ONLINE arriving while hotspotActive is false sets
                                // needRefresh true; a following CELLULAR finds hotspotActive
                                // already true and refreshes nothing.
                                needRefresh = !hotspotActive;
                                hotspotActive = true;
                                break;
                            case HotspotService.HOTSPOT_STATUS_NO_CONNECTIVITY:
                            case HotspotService.HOTSPOT_STATUS_FAILED:
                                needRefresh = hotspotActive;
                                hotspotActive = false;
                                break;
                        }

                    }

                    if (needRefresh) {
                        refreshStatus();
                    }
                }
            };

   private Handler refreshHandler;
   /**
    * Re-reads the master state while the screen is resumed. It reposts itself every 4000 ms even
    * when not connected, so the loop ends only when onPause removes it.
    */
   private final Runnable masterPoller = new Runnable() {
        public void run() {

            if (EulaManager.isConnected()) {
                // setChecked fires the master listener attached in onStart only when the value
                // actually changes, and that listener then writes the same value back to the
                // service and to AppStorage.
                masterSwitch.setChecked(EulaManager
                        .isCvnEnabled());
                updateSwitches(masterSwitch.isChecked());
            }
            refreshHandler.postDelayed(this, 4000);
        }
    };

    /**
     * Compares the requested master state with what the service reports. A mismatch shows the
     * pending label in plum. A match shows the enabled or disabled label in green or red, plus the
     * matching message. Nothing is redrawn while needsConnection is true.
     */
    private void updateSwitches(Boolean on) {
        if (!EulaManager
                .needsConnection()) {
            // check the master switch holds the correct state
            if (EulaManager.isCvnEnabled()
                    != on) {
                masterSwitch.setText(R.string.ixvirio_settings_pending);
                masterSwitch.setTextColor(getResources().getColor(R.color.virgin_plum));
            } else {
                masterSwitch.setText(on ? getString(R.string.ixvirio_settings_enabled) : getString(R.string.ixvirio_settings_disabled));
                masterSwitch.setTextColor(on ? getResources().getColor(R.color.virgin_green) : getResources().getColor(R.color.virgin_red));
                moreWiFiMessage.setText(on ? R.string.more_wifi_message_on : R.string.more_wifi_message_off);
            }

            // update the other two switches
            locationSwitch.setChecked(
                    EulaManager
                            .isLocationReportingEnabled());
            // Changing these two switches runs their listeners, which pass the same value back to
            // EulaManager.
            autoEnableSwitch.setChecked(
                    EulaManager
                            .isRadioControlEnabled());
        }
    }

    private IntentFilter statusFilter;


    private void refreshStatus() {

        EventLogger.logDebug(TAG, "Trying to refresh");
        if (!EulaManager
                .needsConnection()) {

            EventLogger.logDebug(TAG, "Service connected - refreshing");
            // Passes the switch's own current state, so the label turns to pending only if the
            // service reports something different from what the switch shows.
            updateSwitches(masterSwitch.isChecked());
        }
    }

    /**
     * Posts refreshStatus through runOnUiThread so it can be triggered from any thread, since the
     * switch views may only be changed on the UI thread.
     */
    private void refreshStatusOnUiThread() {
        if (!EulaManager
                .needsConnection()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    refreshStatus();
                }
            });
        }
    }

    /**
     * Returns true without showing anything when needsConnection is true; otherwise it opens the
     * EULA screen through HotspotSettings and returns false.
     */
    private boolean ensureEulaAccepted() {
        if (EulaManager
                .needsConnection()) {
            return true;
        }

        // bring up the EULA activity
        new HotspotSettings(this).showEulaActivity();

        return false;
    }

    @Override
    public void onConnected() {
        EventLogger.logDebug(TAG, "Ixvirio service started");

    }

    @Override
    public void onDisconnected() {
        EventLogger.logDebug(TAG, "Ixvirio service stopped");
    }

    @OnClick(R.id.copy_uuid)
    public void getIxvirioUUID(){
        try {
            // Copies only when needsConnection is false; any exception from the copy is logged as
            // a warning and not shown to the user.
            if (!EulaManager.needsConnection()) {
                EulaManager.copyUuidToClipboard();        }
        } catch (Exception e) {
            EventLogger.logWarning(TAG, "Unable to copy UUID to clipboard");
        }
    }

    @OnClick(R.id.t_and_c)
    public void goToTermsScreen() {
        try {
            // The boolean result is ignored; an exception while opening the EULA screen is logged
            // and reported in a toast.
            ensureEulaAccepted();
        } catch (Exception e){
            EventLogger.logError(TAG, "Unable to display Ts&Cs", e);
            UiHelper.showToast(this, "More WiFi Terms and Conditions are currently unavailable");
        }
    }

    @Override
    public void onSettingsChanged() {
        refreshStatusOnUiThread();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // CLEAR_TOP removes any activities stacked above an existing SettingsActivity, and finish
        // closes this screen, so back navigation does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from_ixvirio", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);
        EventLogger.logScreenView(getApplicationContext(), "More WiFi Screen");

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Binding must follow setContentView, because the views are looked up in the layout just
        // set, and must come before onStart, which uses the bound switches.
        ButterKnife.bind(this);


        //Connect to Ixvirio
        EulaManager.connect(this, this);
        // The handler and filter are created once here and reused by every onResume and onPause
        // pair.
        refreshHandler = new Handler();
        statusFilter = new IntentFilter();
        statusFilter.addAction(HotspotService.HOTSPOT_STATUS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the poller and the receiver together, so neither touches the views while paused;
        // unregistering matches the registration in onResume.
        refreshHandler.removeCallbacks(masterPoller);
        unregisterReceiver(statusReceiver);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EulaManager.disconnect(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first poll runs 2000 ms after each resume; after that masterPoller reposts itself
        // every 4000 ms.
        refreshHandler.postDelayed(masterPoller, 2000);

        registerReceiver(statusReceiver, statusFilter);

        refreshStatusOnUiThread();
    }


    @Override
    public void onStart() {
        super.onStart();


        // On the first start no listeners are attached yet, so setting the switch here writes
        // nothing back. On later starts, the listener from the previous onStart is still attached.
        if (EulaManager.isConnected()) {
            masterSwitch.setChecked(EulaManager
                    .isCvnEnabled());
            updateSwitches(EulaManager.isCvnEnabled());
        }



        // attach listener to the master wifi switch
        masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Each listener acts only when needsConnection is false; otherwise the switch
                // moves but nothing is sent or stored.
                if (!EulaManager
                        .needsConnection()) {
                    EventLogger.logDebug(TAG, "cvn changed to " + isChecked);

                    // do this in a new thread
                    Thread thread = new Thread(new Runnable() {
                        // Runs on a separate thread, so this listener returns without waiting for
                        // the service call. Each toggle starts its own thread, and nothing orders
                        // them.
                        public void run() {
                            EulaManager
                                    .setCvnEnabled(isChecked);
                        }
                    });
                    // The thread is not joined, so saving and redrawing follow at once. Until its
                    // call takes effect, isCvnEnabled may still report the old value, in which
                    // case updateSwitches shows the pending label until a later poll or refresh.
                    thread.start();

                    // save the setting
                    AppStorage.setCvnEnabled(AdvancedSettingsActivity.this, isChecked);

                    // update after all of this
                    updateSwitches(isChecked);
                }
            }

        });


        // location reporting switch listener
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!EulaManager
                        .needsConnection()) {
                    EventLogger.logDebug(TAG, "location reporting changed");
                    EulaManager
                            .setLocationReportingEnabled(isChecked);

                }
            }

        });


        // Forwarded directly on the UI thread like the location switch, and not saved to
        // AppStorage.
        autoEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!EulaManager.needsConnection()) {
                    EventLogger.logDebug(TAG, "radio control changed");
                    EulaManager
                            .setRadioControlEnabled(isChecked);
                }
            }

        });

    }
}
