/*
 * Builds analytics values describing the user's setup and usage: a one-element setup status array,
 * a map of usage details, and properties set through the Campaigns API. Each value is read from
 * AppStorage, DeviceSetup, the radio control service and the Wfs API at call time, so nothing is
 * cached here.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.content.Context;

import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.device.DeviceSetup;

import java.util.ArrayList;
import java.util.HashMap;

public class AnalyticsUtils {

    public static void trackPushDenied(boolean flag) {
        com.helpshift.campaigns.Campaigns.addProperty("PushDenied", Boolean.valueOf(flag));
    }

    public static String[] getSetupStatuses(Context context) {
        ArrayList<String> vals = new ArrayList<>();
        vals.add(getSetupStatus(context));
        return vals.toArray(new String[vals.size()]);
    }

    /**
     * Keys are fixed strings, and the two usage figures are stored as whatever objects the Wfs API
     * returns. The network counts as enabled only when the terms are accepted and the stored CVN
     * flag is on; e.g. accepted terms with CVN off report "disabled".
     */
    public static HashMap getUsageDetails(Context context) {
        HashMap<String, Object> vals = new HashMap<>();

        boolean carrierAllowed = HotspotRadioControl.isCarrierAllowed(context);
        boolean cvnEnabled = AppStorage.isTandcAccepted(context) && AppStorage.isCvnEnabled(context);

        vals.put("usertype", carrierAllowed ? "Acme SIM" : "no Acme SIM");
        vals.put("ixvirio_status", String.format("Ixvirio network is %s", cvnEnabled ? "enabled" : "disabled"));
        vals.put("cellular_usage_data_kb", Wfs.getInstance().getWfsApi().getMobileUsage(context));
        vals.put("wifi_usage_data_kb", Wfs.getInstance().getWfsApi().getWifiUsage(context));
        vals.put("completed_setup", getSetupStatus(context));

        return vals;
    }


    public static void trackSetupCompleted(Context context) {
        com.helpshift.campaigns.Campaigns.addProperty("completed_setup", getSetupStatus(context));
    }

    /**
     * Gives three results: not set up when setup is incomplete, media when the stored type is
     * MEDIA, and mobile in every other case.
     */
    private static String getSetupStatus(Context context) {
        DeviceSetup.ConnectionType userType = DeviceSetup.getInstance().getConnectionType(context);
        if (!AppStorage.isSetupComplete(context)) {
            return "android not setup";
        } else if (userType.equals(DeviceSetup.ConnectionType.MEDIA)) {
            return "android media (setup)";
        }
        return "android mobile (setup)";
    }


}
