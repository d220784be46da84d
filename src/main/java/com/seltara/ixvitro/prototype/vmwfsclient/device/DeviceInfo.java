/*
 * Reads device and carrier details for the rest of the app through one shared instance. Build
 * fields are read fresh on each call. The operator name is fetched through the hotspot
 * TelephonyManager wrapper and cached in a field, so a failed lookup returns the last value
 * obtained, or "unknown" if none was.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.device;

import android.content.Context;
import android.os.Build;

import com.ixvirio.hotspot.service.TelephonyManager;

public class DeviceInfo {
    private String networkOperator = "unknown";
    private String model = "unknown";
    private String androidVersion = "unknown";
    private String manufacturer = "unknown";
    private String user = "unknown";
    private String radioVersion = "unknown";
    private String board = "unknown";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static DeviceInfo instance = new DeviceInfo();
    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * Overwrites the cached field on each successful lookup; if the wrapper throws
     * ClassNotFoundException, the previous value is returned instead.
     */
    public String getNetworkOperator(Context context) {
        TelephonyManager telephonyManager;
        try {
            telephonyManager = new TelephonyManager(context);
            networkOperator = telephonyManager.getNetworkOperatorName();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return networkOperator;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Unlike getNetworkOperator, nothing is cached here: a failed constructor leaves the local
     * null and yields an empty string, which DeviceSetup.getCarrierCode turns into "unknown".
     */
    public String getCarrierCode(Context context) {
        TelephonyManager telephonyManager = null;
        try {
            telephonyManager = new TelephonyManager(context);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (telephonyManager != null) {
            return telephonyManager.getCarrierCode();
        } else {
            return "";
        }
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String toString() {
        return "Phone model: " + model + "\n Android version " + androidVersion + "\n Manufacturer: " + manufacturer
                + "\n User " + user + "\n Radio Version " + radioVersion + "\n Board " + board;
    }
}
