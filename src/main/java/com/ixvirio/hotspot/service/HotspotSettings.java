package com.ixvirio.hotspot.service;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * The user's hotspot settings as a settings screen shows them: the EasyWi-Fi network (CVN) and
 * radio control through the service's binder API, location reporting and notifications in the
 * service's settings and user policy. It binds the service itself; settingsChanged() is called
 * when the binding comes or goes and after each change, for the screen to refresh.
 */
public class HotspotSettings {
    private final Context mContext;
    private final EasyWiFiManager mEasyWiFi;
    private boolean mConnected = false;

    public HotspotSettings(Context context) {
        mContext = context;
        mEasyWiFi = new EasyWiFiManager(context, new EasyWiFiManagerCallbacks() {
            @Override
            public void serviceConnected() {
                mConnected = true;
                settingsChanged();
            }

            @Override
            public void serviceDisconnected() {
                mConnected = false;
                settingsChanged();
            }
        });
    }

    /** Called after a setting changed or the service connection changed; override to refresh. */
    public void settingsChanged() {
    }

    /** True while the service is bound. */
    public boolean serviceConnected() {
        return mConnected;
    }

    public boolean isCvnEnabled() {
        return mEasyWiFi.getEasyWiFiNetworkEnabled();
    }

    public void setCvnEnabled(boolean enabled) {
        mEasyWiFi.setEasyWiFiNetworkEnabled(enabled, true);
        settingsChanged();
    }

    public boolean isRadioControlEnabled() {
        return mEasyWiFi.isRadioControlEnabled();
    }

    public void setRadioControlEnabled(boolean enabled) {
        mEasyWiFi.setRadioControlEnabled(enabled);
        settingsChanged();
    }

    public boolean isLocationReportingEnabled() {
        return mContext.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, Context.MODE_PRIVATE)
                .getBoolean(HotspotService.SETTINGS_REPORT_LOCATIONS, true);
    }

    public void setLocationReportingEnabled(boolean enabled) {
        mContext.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, Context.MODE_PRIVATE).edit()
                .putBoolean(HotspotService.SETTINGS_REPORT_LOCATIONS, enabled).commit();
        settingsChanged();
    }

    /** Service notifications on or off, as the user's value of the policy's notifications-enabled. */
    public void setNotificationsEnabled(boolean enabled) {
        HotspotService service = HotspotService.getInstance();
        HotspotPolicy policy = service != null ? service.getHotspotPolicy() : new HotspotPolicy(mContext);
        policy.setValueBoolean(HotspotPolicy.KEY_NOTIFICATIONS_ENABLED, enabled);
        settingsChanged();
    }

    /** Puts the service's user id on the clipboard and says so. */
    public void copyUuidToClipboard() {
        String uuid = mEasyWiFi.uuid();
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("uuid", uuid));
        Toast.makeText(mContext, ResourceHelper.getString(mContext, "uuid_copied_to_clipboard"), Toast.LENGTH_SHORT).show();
    }

    /** Opens the licence agreement screen the resource global_eula_class names. */
    public void showEulaActivity() {
        Intent i = new Intent();
        i.setClassName(mContext.getPackageName(), ResourceHelper.getString(mContext, "global_eula_class"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }
}
