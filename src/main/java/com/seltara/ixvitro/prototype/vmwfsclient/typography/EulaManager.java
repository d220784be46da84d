/*
 * Keeps one app-wide connection to the hotspot service and passes its events to registered
 * listeners. connect adds a listener and binds only once. When the service connects, a
 * HotspotSettings object is created with notifications off, and the static getters and setters act
 * on it; while it is null they do nothing or return false. acceptTerms records acceptance with the
 * hotspot actions and stores the accepted and CVN flags in AppStorage. All state is static and
 * shared by every caller.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.typography;

import android.content.Context;

import com.ixvirio.hotspot.actions.HotspotEulaActions;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.service.HotspotSettings;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EulaManager {
    /**
     * Non-null from the first connect until serviceDisconnected; connect binds again only while
     * this is null.
     */
    private static EasyWiFiManager wifiManager;
    /**
     * Set in serviceConnected and not cleared on disconnect. After a disconnect, the getters still
     * consult this object, while needsConnection reports true through serviceReady.
     */
    private static HotspotSettings settings;

    private static boolean serviceReady;
    /**
     * Copy-on-write so the callback loops can keep iterating while listeners add or remove
     * themselves, e.g. a listener that calls disconnect from inside onDisconnected.
     */
    private static final List<EasyWiFiListener> listeners = new CopyOnWriteArrayList<EasyWiFiListener>();

    public interface EasyWiFiListener {
        void onConnected();
        void onDisconnected();
        void onSettingsChanged();
    }

    /**
     * Calls doStart and then doAcceptTerms on the shared actions, then stores both flags as true.
     * Afterwards, AppStorage's isTandcAccepted and isCvnEnabled read true, which AnalyticsUtils
     * checks.
     */
    public static void acceptTerms(final Context context, HotspotEulaResponses resp) {
        HotspotEulaActions.getInstance().doStart(context, resp);
        HotspotEulaActions.getInstance().doAcceptTerms();
        AppStorage.setTandcAccepted(context, true);
        AppStorage.setCvnEnabled(context, true);
        EventLogger.logCrashlyticsEvent(context, "EasyWifi", "Ixvirio Terms and Conditions accepted");

    }

    /**
     * A non-null manager means a bind was already made. The caller is told it is connected at
     * once when the service is ready, else when serviceConnected runs, as the first caller is. Each
     * caller gets the events until it calls disconnect. The bind uses the application context, as
     * the manager outlives the screens.
     */
    public static void connect(final Context context, final EasyWiFiListener listener) {
        // Registration comes before the manager check, so a listener added while a bind is still
        // pending gets onConnected from serviceConnected; a listener already in the list is not
        // added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (wifiManager != null) {
            if (serviceReady) {
                listener.onConnected();
            }
            return;
        }
        final Context app = context.getApplicationContext();
        wifiManager = new EasyWiFiManager(app, new EasyWiFiManagerCallbacks() {
            @Override
            public void serviceConnected() {
                serviceReady = true;

                // A new settings object is created on each service connection; its change callback
                // fans out to whatever listeners are registered at that moment.
                settings = new HotspotSettings(app) {
                    @Override
                    public void settingsChanged() {
                        for (EasyWiFiListener each : listeners) {
                            each.onSettingsChanged();
                        }
                    }
                };
                // Notifications from the settings object are switched off each time the service
                // connects.
                settings.setNotificationsEnabled(false);

                for (EasyWiFiListener each : listeners) {
                    each.onConnected();
                }
            }

            @Override
            public void serviceDisconnected() {
                // Clearing the manager lets the next connect call bind again.
                wifiManager = null;
                serviceReady = false;
                for (EasyWiFiListener each : listeners) {
                    each.onDisconnected();
                }
            }
        });
    }

    /** Called when the listener is destroyed: it gets no more events. */
    public static void disconnect(EasyWiFiListener listener) {
        listeners.remove(listener);
    }

    public static void setCvnEnabled(boolean flag) {
        if (settings != null) {
            settings.setCvnEnabled(flag);
        }
    }

    /**
     * True until serviceConnected has run, after a disconnect, or whenever the settings object
     * reports no service connection.
     */
    public static boolean needsConnection() {
        return !serviceReady || settings == null || !settings.serviceConnected();
    }

    public static void setLocationReportingEnabled(boolean flag) {
        if (settings != null) {
            settings.setLocationReportingEnabled(flag);
        }
    }

    /**
     * Unlike needsConnection, this ignores serviceReady and looks only at the settings object.
     */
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
