/*
 * Drives a status label and icon and decides what a tap on either one does. Before device setup is
 * complete, a tap records a connection type and opens either the Wi-Fi setup screen, when the
 * carrier check passes, or the broadband login screen. After setup, it reads the Wi-Fi state and
 * shows a connected or not-connected alert, or asks to turn Wi-Fi on. Accepting that request comes
 * back through handle, which enables Wi-Fi. show switches the bar between a "setup incomplete"
 * label and a good or bad connection icon.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.seltara.ixvitro.prototype.vmwfsclient.EventListener;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.UiHelper;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.VmBroadbandCustomerLogin;
import com.seltara.ixvitro.prototype.vmwfsclient.ui.activities.WiFiSetupActivity;
import com.virginmedia.simplewifi.R;

public class WifiStatusController implements EventListener
{
    private TextView statusText;
    private ImageView statusIcon;
    private final Activity activity;

    /**
     * Click listeners are attached at once, so both the label and the icon must be non-null.
     */
    public WifiStatusController(final Activity activity, final TextView label, final ImageView icon)
    {
        this.statusText = label;
        this.statusIcon = icon;
        this.activity = activity;

        statusText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onStatusClicked(v);
            }
        });

        statusIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onStatusClicked(v);
            }
        });
    }

    private void onStatusClicked(View v)
    {
        // The setup check is made on every tap, so once setup completes the same tap opens the
        // Wi-Fi dialogs instead.
        if (!DeviceSetup.getInstance().isSetup(activity))
        {
            if (HotspotRadioControl.isCarrierAllowed(activity))
            {
                EventLogger.logCrashlyticsEvent(activity, "statusBar", "Sim is Brightline Telecom");
                // The connection type is stored before the next screen starts, so that screen can
                // read it.
                DeviceSetup.getInstance().setConnectionType(activity, DeviceSetup.ConnectionType.MOBILE);

                Intent i = new Intent(activity, WiFiSetupActivity.class);
                activity.startActivity(i);
            }
            else
            {
                EventLogger.logCrashlyticsEvent(activity, "statusBar", "broadband User");
                DeviceSetup.getInstance().setConnectionType(activity, DeviceSetup.ConnectionType.MEDIA);
                activity.startActivity(new Intent(activity, VmBroadbandCustomerLogin.class));
            }
        }
        else
        {
            if (isWifiOn())
            {
                String ssid = getSsid();

                // An SSID counts as connected only if it is non-null, non-empty, not "0x" and not
                // WifiManager.UNKNOWN_SSID (Wi-Fi on with no network).
                if (ssid != null && !ssid.contentEquals("0x") && !ssid.contentEquals("")
                        && !ssid.contentEquals(WifiManager.UNKNOWN_SSID))
                    UiHelper.showAlertDialog(activity, activity.getString(R.string.alert_wifi_connected_title),
                            String.format(activity.getString(R.string.alert_wifi_connected_message), ssid));
                else
                    UiHelper.showAlertDialog(activity, activity.getString(R.string.alert_wifi_not_connected_title),
                            activity.getString(R.string.alert_wifi_not_connected_message));
            }
            else
                UiHelper.showConfirmDialog(this, activity, activity.getString(R.string.alert_enable_wifi_title), activity.getString(R.string.alert_enable_wifi_message), Action.ENABLE_WIFI);
        }
    }

    /**
     * Reads the SSID of the current connection from WifiManager; the caller decides whether it
     * counts as connected.
     */
    private String getSsid()
    {
        WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        Log.d("wifiInfo", wifiInfo.toString());
        Log.d("SSID", wifiInfo.getSSID());

        return wifiInfo.getSSID();
    }

    private boolean isWifiOn()
    {
        WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    public void hide()
    {
        if (statusText != null)
            statusText.setVisibility(View.GONE);
    }

    /**
     * The activity parameter hides the field of the same name; this call reads the setup state and
     * drawables from the parameter.
     */
    public void show(final Activity activity, boolean connected)
    {
        if (statusText != null)
        {
            statusText.setVisibility(View.VISIBLE);

            if (!DeviceSetup.getInstance().isSetup(activity))
            {
                statusIcon.setVisibility(View.GONE);
                statusText.setBackgroundResource(R.drawable.status_bar_popup);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.setup_incomplete);
            }
            else
            {
                // After setup the label is hidden again right after being made visible above, so
                // only the icon shows: wifi_good_stroke when connected is true,
                // wifi_bad_stroke_notext otherwise.
                hide();
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageDrawable(connected
                    ? activity.getResources().getDrawable(R.drawable.wifi_good_stroke)
                    : activity.getResources().getDrawable(R.drawable.wifi_bad_stroke_notext));
            }
        }
    }

    @Override
    public void handle(Action action, Result result)
    {
        // Only an accepted ENABLE_WIFI action turns Wi-Fi on; every other action and result is
        // ignored.
        if (action == EventListener.Action.ENABLE_WIFI && result == EventListener.Result.ACCEPTED)
        {
            WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            manager.setWifiEnabled(true);
        }
    }
}
