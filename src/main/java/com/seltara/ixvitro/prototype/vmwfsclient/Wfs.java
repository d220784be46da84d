/*
 * Application subclass that sets up the process once in onCreate and then acts as a static holder
 * for what the screens share. Startup registers the library resources, initialises messaging and
 * the Helpshift SDK, builds the WfsApi facade on the IO scheduler and schedules the usage
 * receiver. Only after all of that does it raise the ready flag. Profiles and camera position are
 * kept in static fields, so they last as long as the process and are gone once it is killed.
 */
package com.seltara.ixvitro.prototype.vmwfsclient;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.seltara.ixvitro.devicescapeservicelibrary.ResourceRegistrar;
import com.seltara.ixvitro.prototype.vmwfsclient.d.WfsApi;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.network.model.WifiProfile;
import com.seltara.ixvitro.prototype.vmwfsclient.receiver.UsageReceiver;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AlarmScheduler;
import com.virginmedia.simplewifi.R;

import java.util.List;

import co.ixvitro.om.Om;
import rx.schedulers.Schedulers;

/**
 * The application: builds the service facade and the message library once per process and keeps
 * the state the screens share (the account's Wi-Fi profiles and the last map camera position).
 */
public class Wfs extends Application {

    private static final String TAG = "Wfs";
    // Usage is recorded by UsageReceiver every 15 minutes.
    private static final int USAGE_SYNC_SECONDS = 15 * 60;
    private static final String HOTSPOT_SERVICE = "com.ixvirio.hotspot.service.HotspotService";

    private static Wfs instance;
    /**
     * Volatile, so a thread that reads ready as true also sees the fields assigned before it in
     * onCreate, wfsApi included.
     */
    private static volatile boolean ready;
    private static List<WifiProfile> profiles;
    private static CameraPosition cameraPosition;

    private WfsApi wfsApi;

    /**
     * Returns null until onCreate has run, so callers such as UsageReporter and the screens depend
     * on the application having been created first.
     */
    public static Wfs getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ResourceRegistrar.registerResources(this);
        // instance is set before wfsApi is built, so getInstance().getWfsApi() returns null if it
        // is read between these two steps.
        instance = this;
        Om.init(this, false);
        // Helpshift: one provider for Support (FAQ, contact) and Campaigns (inbox, push).
        Core.init(All.getInstance());
        // A failed Helpshift install is only logged, and startup carries on without help support.
        try {
            Core.install(this, getString(R.string.helpshift_api_key), getString(R.string.helpshift_domain),
                    getString(R.string.helpshift_app_id));
        } catch (InstallException e) {
            EventLogger.logError(TAG, "Helpshift install failed", e);
        }
        wfsApi = new WfsApi(this, Schedulers.io());
        AlarmScheduler.schedule(this, USAGE_SYNC_SECONDS, new Intent(this, UsageReceiver.class));
        // Set last, so isReady returns true only after every step above has run.
        ready = true;
        EventLogger.logDebug(TAG, "Application started");
    }

    public static boolean isReady() {
        return ready;
    }

    public WfsApi getWfsApi() {
        return wfsApi;
    }

    public static List<WifiProfile> getProfiles() {
        return profiles;
    }

    public static void setProfiles(List<WifiProfile> profiles) {
        // Stores the caller's list reference itself, so later changes the caller makes to that
        // list show up here.
        Wfs.profiles = profiles;
    }

    public static CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public static void setCameraPosition(CameraPosition position) {
        cameraPosition = position;
    }

    /**
     * Turns the hotspot library's background service on or off for this install.
     */
    public static void setHotspotEnabled(Context context, boolean enabled) {
        // DEFAULT puts back the state declared in the manifest rather than forcing the service on.
        // DONT_KILL_APP keeps this process alive when the setting changes. The ComponentName pairs
        // this app's package with the hotspot service class name.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, HOTSPOT_SERVICE),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
