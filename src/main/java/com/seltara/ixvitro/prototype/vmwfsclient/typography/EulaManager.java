package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.content.Context;

import com.ixvirio.hotspot.actions.HotspotEulaActions;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.service.HotspotSettings;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;

/**
 * All state is static and shared across callers. Settings exist only after the service has
 * connected.
 */
public class EulaManager {
    private static EasyWiFiManager wifiManager;
    private static HotspotSettings settings;

    private static boolean serviceReady;

    public interface EasyWiFiListener {
        void onConnected();
        void onDisconnected();
        void onSettingsChanged();
    }

    /**
     * The EULA session is started before the terms are accepted. The local flags are saved after
     * both calls.
     */
    public static void acceptTerms(final Context context, HotspotEulaResponses resp) {
        HotspotEulaActions.getInstance().doStart(context, resp);
        HotspotEulaActions.getInstance().doAcceptTerms();
        AppStorage.setTandcAccepted(context, true);
        AppStorage.setCvnEnabled(context, true);
        EventLogger.logCrashlyticsEvent(context, "EasyWifi", "Ixvirio Terms and Conditions accepted");

    }

    /**
     * A non-null manager means a bind was already made. That caller is told it is connected at
     * once, without waiting for serviceConnected.
     */
    public static void connect(final Context context, final EasyWiFiListener listener) {
        if (wifiManager != null) {
            listener.onConnected();
            return;
        }
        wifiManager = new EasyWiFiManager(context, new EasyWiFiManagerCallbacks() {
            @Override
            public void serviceConnected() {
                // Notifications are disabled again on every service connect.
                serviceReady = true;

                settings = new HotspotSettings(context) {
                    @Override
                    public void settingsChanged() {
                        listener.onSettingsChanged();
                    }
                };
                settings.setNotificationsEnabled(false);

                listener.onConnected();
            }

            @Override
            public void serviceDisconnected() {
                // Clearing the manager makes the next connect() bind again. The settings object is
                // kept.
                wifiManager = null;
                serviceReady = false;
                listener.onDisconnected();
            }
        });
    }

    /**
     * This and the other setters do nothing until the service has connected.
     */
    public static void setCvnEnabled(boolean flag) {
        if (settings != null) {
            settings.setCvnEnabled(flag);
        }
    }

    /**
     * Also checks serviceReady, which serviceDisconnected resets. isConnected checks only the
     * settings.
     */
    public static boolean needsConnection() {
        return !serviceReady || settings == null || !settings.serviceConnected();
    }

    public static void setLocationReportingEnabled(boolean flag) {
        if (settings != null) {
            settings.setLocationReportingEnabled(flag);
        }
    }

    public static boolean isConnected() {
        return settings != null && settings.serviceConnected();
    }

    public static void setRadioControlEnabled(boolean flag) {
        if (settings != null) {
            settings.setRadioControlEnabled(flag);
        }
    }

    public static boolean isCvnEnabled() {
        return settings != null && settings.isCvnEnabled();
    }

    public static boolean isLocationReportingEnabled() {
        return settings != null && settings.isLocationReportingEnabled();
    }

    public static boolean isRadioControlEnabled() {
        return settings != null && settings.isRadioControlEnabled();
    }

    public static void copyUuidToClipboard() {
        if (settings != null) {
            settings.copyUuidToClipboard();
        }
    }
}
