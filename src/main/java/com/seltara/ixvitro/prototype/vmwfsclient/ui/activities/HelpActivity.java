/*
 * Runs the help screen: a connection status line with an icon, a contact button with an
 * unread-count badge, and buttons that open FAQs, a support conversation, About, the terms, and a
 * diagnosis run. Network changes arrive through the ConnectivityWatcher.Listener callbacks, and
 * onNetworkChange turns them into text and icon through updateStatus. A new ConnectivityWatcher is
 * made in each onResume and its receivers are unregistered in onPause, where the DiagnosisTool
 * made in onCreate is also stopped. A deep link whose text equals the FAQ scheme and host opens
 * the FAQs as soon as the screen starts.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.ui.activities;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.helpshift.support.Support;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.services.ConnectivityWatcher;
import com.seltara.ixvitro.prototype.vmwfsclient.services.DiagnosisTool;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AnalyticsUtils;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.BadgeDrawable;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.virginmedia.simplewifi.R;

import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends BaseActivity implements ConnectivityWatcher.Listener {

    /**
     * Replaced on every onResume; onNetworkChange and onPause both use it, so they rely on
     * onResume having run first.
     */
    private ConnectivityWatcher connectionMonitor;
    /**
     * Made once per activity instance in onCreate; troubleShootBtn checks it for null before use.
     */
    private DiagnosisTool troubleShooter;

    @Bind(R.id.contact_button)
    TextView mContactUs;

    @Bind(R.id.help_status)
    TextView mHelpStatus;

    @Bind(R.id.help_subtitle)
    TextView mStatusText;

    /**
     * Sets the status text and icon. The good icon needs both status true and usage tracking
     * on. When tracking is off, the text is replaced by the set-up prompt whatever value and
     * status say.
     */
    private void updateStatus(String value, boolean status) {

        // help_status is the same id bound to mHelpStatus, so this writes to the same view.
        TextView mHelpStatusText = (TextView) findViewById(R.id.help_status);
        ImageView connectionImage = (ImageView) findViewById(R.id.help_status_icon);

        mHelpStatusText.setText(value);

        if (status && DeviceSetup.getInstance().isUsageTrackingEnabled(this)) {
            connectionImage.setImageDrawable(getResources().getDrawable(R.drawable.wifi_good));
        } else if (!DeviceSetup.getInstance().isUsageTrackingEnabled(this)) {
            connectionImage.setImageDrawable(getResources().getDrawable(R.drawable.wifi_not_connected));
            mHelpStatusText.setText(getString(R.string.set_up_auto_connect));
        } else {
            connectionImage.setImageDrawable(getResources().getDrawable(R.drawable.wifi_not_connected));
        }
        // Logged on every call, including each of the several calls one network change can make.
        EventLogger.logCrashlyticsEvent(this, "Help Activity", "Updated the connection status");
    }

    @Override
    public void onWifiStateChange(ConnectivityWatcher.WifiState state) {

        switch (state) {
            default:
                break;
        }
    }

    @Override
    public void onNetworkChange(android.net.NetworkInfo info) {
        // When connected, the if block after the switch always calls updateStatus again, so its
        // result is what stays on screen. For example, on mobile data the switch shows "Mobile"
        // and then the network name, but if isMobileNetwork is true the block below then sets "No
        // WiFi".
        if (connectionMonitor.isConnected()) {
            String value = connectionMonitor.getNetworkName();
            if (info != null) {
                switch (info.getType()) {

                    case ConnectivityManager.TYPE_MOBILE:
                        //Current connection is mobile
                        updateStatus("Mobile", false);
                        updateStatus(value, true);
                        break;

                    case ConnectivityManager.TYPE_WIFI:
                        //Current connection is wifi
                        updateStatus(value, true);
                        break;
                }
            }
            // Wi-Fi on and not mobile shows the network name with the good icon; any other case,
            // with or without info, shows "No WiFi".
            if (connectionMonitor.isWifiEnabled() && !connectionMonitor.isMobileNetwork()) {
                updateStatus(value, true);
            } else if (info == null) {
                updateStatus("No WiFi", false);
            } else {
                updateStatus("No WiFi", false);
            }
        } else {
            updateStatus("Not Connected", false);
        }
    }

    public void aboutBtn(View view) {

        final android.content.Intent intent = new android.content.Intent(this, AboutActivity.class);
        startActivity(intent);
        EventLogger.logCrashlyticsEvent(this, "Help Activity", "About Button tapped");
    }
    /**
     * Does nothing when Helpshift is off; otherwise opens a conversation with usage details as
     * custom metadata and the name and email fields hidden.
     */
    public void helpContactUsBtn(View view) {

        if (AppStorage.isHelpshiftEnabled(this)) {

            Map<String, Object> configs = new HashMap<String, Object>();
            configs.put("hs-custom-metadata", AnalyticsUtils.getUsageDetails(this));

            configs.put("hideNameAndEmail", true);
            Support.showConversation(this, configs);
        }
    }

    public void helpFaqBtn(View view) {

        // A null view means the call came from the deep link in onCreate, so only real taps are
        // logged.
        if (view != null) {
            EventLogger.logCrashlyticsEvent(this, "Help Activity", "FAQ button tapped");
        }

        if (AppStorage.isHelpshiftEnabled(this)) {

            Map<String, Object> configs = new HashMap<String, Object>();
            Map<String, Object> searchTags = new HashMap<String, Object>();
            // The "or" operator matches FAQs that carry any one of the setup-status tags, not all
            // of them.
            searchTags.put("operator", "or");
            searchTags.put("tags", AnalyticsUtils.getSetupStatuses(this));

            configs.put("withTagsMatching", searchTags);
            configs.put("hs-custom-metadata", AnalyticsUtils.getUsageDetails(this));
            configs.put("hideNameAndEmail", true);
            Support.showFAQs(this, configs);
        }
    }

    @Override
    public void onBackPressed() {
        // isTaskRoot is read after super.onBackPressed, so MainActivity opens when this screen was
        // the only one in its task, for example after a deep link.
        super.onBackPressed();

        // If there is no parent activity, start the parent activity
        if (isTaskRoot()) {
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        //ButterKnife bind
        ButterKnife.bind(this);

        EventLogger.logCrashlyticsEvent(this, "Help Activity", "Starting help activity");
        EventLogger.logScreenView(this, "Help Screen");

        setupToolbar();

        // Initial text, shown until the first network callback replaces it.
        mHelpStatus.setText(getString(R.string.help_connected));
        mStatusText.setTypeface(getDefaultTypeface());

        // The badge is added only for a non-zero count, and the count is read again for the count
        // shown.
        if (Support.getNotificationCount() != 0) {

            // The badge goes in the end slot of the button's relative drawables, so it follows the
            // layout direction.
            mContactUs.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    BadgeDrawable.createCountBadge(this, Support.getNotificationCount(), 0),
                    null);
        }

        // Not recreated in onResume, so the stop in onPause applies to this same instance.
        troubleShooter = new DiagnosisTool(this);

        // Check if we need to show a specific page
        Uri uri = getIntent().getData();
        // The incoming URI must equal this text exactly, so an extra path, query or trailing slash
        // does not open the FAQs.
        String uriString = String.format("%s://%s",
                getString(R.string.deep_link_scheme), getString(R.string.deep_link_faq));

        if (uri != null && uri.toString().equals(uriString)) {
            helpFaqBtn(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // From the task root there is nothing to go back to, so Up opens the parent; if
                // navigateUpTo returns false, the parent intent is started directly.
                if (isTaskRoot()) {
                    Intent upIntent = getParentActivityIntent();
                    if (!navigateUpTo(upIntent)) {
                        EventLogger.logWarning("Help Activity", "Up navigation failed. Just starting new activity");
                        startActivity(upIntent);
                    }
                } else {
                    onBackPressed();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the watcher made in onResume; the next onResume makes a new one.
        connectionMonitor.unregisterReceivers();
        troubleShooter.stop();
    }


    @Override
    public void onResume() {
        super.onResume();
        connectionMonitor = new ConnectivityWatcher(this);
    }

    public void showTermsAndConditions() {
        final Intent intent = VirginWebViewActivity.termsIntent(this);
        startActivity(intent);
    }

    public void termsOfServiceBtn(View view) {
        showTermsAndConditions();
        EventLogger.logCrashlyticsEvent(this, "Help Activity", "Terms of Service button tapped");
    }

    public void troubleShootBtn(View view) {
        // Without a DiagnosisTool, a generic error alert is shown in place of the diagnosis.
        if (troubleShooter != null) troubleShooter.runDiagnosis();
        else
            UiHelper.showAlertFromBackground(this,
                    getString(R.string.alert_generic_error_title),
                    getString(R.string.alert_unable_to_access_your_account));
    }
}
