/*
 * Holds the app's setup choices and device identity, mostly by delegating: persisted values go
 * through AppStorage, hardware and carrier details through DeviceInfo, and usage tracking through
 * the Wfs API. The connection type is stored as the text "mobile" or "media" and mapped back to
 * the enum on read. The getters replace empty operator and carrier details with "unknown". The
 * carrier id falls back to a per-install UUID when the stored value is "-1".
 */
package com.seltara.ixvitro.prototype.vmwfsclient.device;

import android.app.Activity;
import android.content.Context;

import com.seltara.ixvitro.prototype.vmwfsclient.Wfs;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;

import java.io.File;

public class DeviceSetup {
    private static DeviceSetup instance = new DeviceSetup();

    public enum ConnectionType {
        MOBILE,
        MEDIA
    }

    private DeviceSetup() {}

    public static DeviceSetup getInstance() {
        return instance;
    }

    /**
     * Synchronized so two threads cannot both find no file and write different ids. The first call
     * creates an INSTALLATION file holding a random UUID in the app's files directory, reads it
     * back and caches the text in AppStorage. Later calls return the cached text, and the file
     * keeps the same id across launches. Any I/O failure is rethrown as an unchecked
     * RuntimeException.
     */
    public static synchronized String getInstallationId(Context context) {
        if (AppStorage.cachedInstallationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    AppStorage.writeRandomUuid(installation);
                }
                AppStorage.cachedInstallationId = AppStorage.readFileText(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return AppStorage.cachedInstallationId;
    }

    public void setUsageTrackingEnabled(Activity activity, boolean flag) {
        Wfs.getInstance().getWfsApi().setUsageTrackingEnabled(activity, flag);
    }

    /**
     * Writes one of two fixed strings, which must match the strings compared in getConnectionType.
     */
    public void setConnectionType(Context context, ConnectionType type) {
        switch (type) {
            case MOBILE:
                AppStorage.setUserType(context, "mobile");
                break;
            case MEDIA:
                AppStorage.setUserType(context, "media");
                break;
        }
    }

    /**
     * Stores the given value under the username preference, which getStoredCarrierId reads back.
     */
    public void saveType(Context context, String type) {
        AppStorage.setUsername(context, type);
    }

    public boolean isSetup(Activity activity) {
        return AppStorage.isSetupComplete(activity);
    }

    public boolean isUsageTrackingEnabled(Context context) {
        return Wfs.getInstance().getWfsApi().isUsageTrackingEnabled(context);
    }

    public String getManufacturer() {
        return DeviceInfo.getInstance().getManufacturer();
    }

    public String getModel() {
        return DeviceInfo.getInstance().getModel();
    }

    public String getStoredCarrierId(Context context) {
        return AppStorage.getUsernamePref(context);
    }

    public String getAndroidVersion() {
        return DeviceInfo.getInstance().getAndroidVersion();
    }

    /**
     * Returns null when neither string is stored, so callers must check the result before using
     * it; getUserType is read once per comparison.
     */
    public ConnectionType getConnectionType(Context context) {
        if (AppStorage.getUserType(context).contentEquals("mobile")) {
            return ConnectionType.MOBILE;
        } else if (AppStorage.getUserType(context).contentEquals("media")) {
            return ConnectionType.MEDIA;
        } else {
            return null;
        }
    }

    public String getOperatorName(Context context) {
        String networkOperator = DeviceInfo.getInstance().getNetworkOperator(context);
        if (networkOperator.contentEquals("")) {
            networkOperator = "unknown";
        }

        return networkOperator;
    }

    public String getCarrierCode(Context context) {
        String carrierCode = DeviceInfo.getInstance().getCarrierCode(context);

        if (carrierCode.contentEquals("")) {
            carrierCode = "unknown";
        }

        return carrierCode;
    }

    public String getCarrierIdOrDefault(Context context) {
        String carrierId = getStoredCarrierId(context);

        // A stored "-1" is replaced by the installation id: e.g. "-1" yields the UUID from the
        // INSTALLATION file, while "42" is returned as is.
        if (carrierId.contentEquals("-1")) {
            carrierId = getInstallationId(context);
        }

        return carrierId;
    }
}
