/*
 * Runs a periodic radio check on a single-thread scheduled executor, reading the shared
 * HotspotService singleton on each run. reset() creates the executor if none exists, clamps the
 * period to at least 10 seconds, cancels any earlier task and schedules execute() at a fixed rate.
 * Each run returns early when CVN is disabled, in passive mode, context or policy is missing,
 * airplane mode or access point mode is on, or a user or application WiFi backoff period is
 * active. Otherwise it may clear the external trigger flags and then calls doPeriodicCheck().
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForRadioControl {

    private final String TAG = "SchedulerForRadioControl";

    private ScheduledExecutorService scheduler = null;
    private static final int MAX_PREFERRED_LIST_SIZE = 100;
    /**
     * Handle of the currently scheduled periodic task; each reset() replaces it.
     */
    ScheduledFuture mFutureTask = null;
    HotspotService mHotspotService = null;
    /**
     * Period in milliseconds after clamping to the 10 second minimum.
     */
    int mFrequency; 

    private final void execute()
    {
        Date dtExecuteStart = new Date();
        
        Hotspot.hotspotLog(this.TAG, "called execute for " + TAG );
        
        if(HotspotService.getInstance().cvnDisabled()) 
        	return;

        if(HotspotService.getInstance().passiveMode())
            return;
		// Every Throwable is caught because a periodic task started with scheduleAtFixedRate stops
		// being run again once a run throws.
		try{
			mHotspotService = HotspotService.getInstance(); 
			Context context = mHotspotService.getContext();
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			HotspotRadioControl hotspotRadioControl = mHotspotService.getHotspotRadioControl();
			WiFiManager wifiManager = mHotspotService.getWiFiManager();
	        if(context == null){
	            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
	            return;
	        }

	        if (hotspotPolicy == null) {
	            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
	            return;
	        }

	        if (HotspotRadioControl.isAirplaneMode(context)) {
	            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Airplane Mode, returning");
	            return;
	        }

	        /* if ap is enabled, don't do any checks, just return */
	        if (wifiManager.isWifiApEnabled()) {
	            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Access Point Mode enabled, returning");
	            return;
	        }

	        if (wifiManager.isWifiEnabled()) {
	            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: WiFi already enabled, returning");
	        }

	        /* if the user-disabled WiFi backoff timer has not expired, just return */
	        if (hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
	            long wifiDisableUntil = hotspotRadioControl.getWifiDisabledTimeoutPeriod();
	            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within user disabled wifi backoff period, backing off until: " + new Date(wifiDisableUntil));
	            return;
	        }

	        /* if the WiFi backoff timer from an application for a failed connection has not expired, just return */
	        if (hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
	            long wifiAppDisableUntil = hotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
	            Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within application disabled wifi backoff period, backing off until: " + new Date(wifiAppDisableUntil));
	            return;
	        }

	        /* Scan list hysteresis: once enough external trigger scans have run, stop waiting
	         * for a scanning response. */
	        if (HotspotRadioControl.getExternalTriggerNeedsScanningResponse()) {
	        	// Holds once more scans have run than the policy limit allows, that is initial
	        	// minus remaining exceeds the limit; for example with initial 10 and limit 3 it
	        	// first holds at remaining 6, since 6 + 3 = 9 < 10.
	        	if(hotspotRadioControl.remainingExternalTriggerScans() + hotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") < hotspotRadioControl.initialExternalTriggerScans()) {
	        		ScanList scanList = new ScanList(mHotspotService);

	        		/* if no CVN_AP was found after cvn tried to enable wifi, then we need to reset the backoff timer for the
	        		 * CVN waiting to connect */
	        		if (scanList.getActive().size() == 0) {
	        			Hotspot.hotspotLog(TAG, "X-Radio No AP found");
	        			HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
	        		}

	        		HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
	        	}
	        }
      
	        /* no backoff period is active, so it's ok to perform the check */
	        hotspotRadioControl.doPeriodicCheck();
		      
			}
		 catch(Throwable ex){
			Hotspot.hotspotLog(TAG,  "Throwable in scan list thread: " + ex.toString());
			Hotspot.hotspotLogStackTrace(TAG, ex);

		 }
		
    }

    public void reset(int frequency, boolean immediate)
    {
    	// When the constructor got cvnEnabled false no executor exists, and scheduleAtFixedRate
    	// below needs one.
    	if(scheduler == null)
    		start();
		
    	mFrequency = frequency;
        int minFrequency = 10 * 1000;
        // For example 5000 is raised to 10000, while 30000 is kept.
        if(frequency < minFrequency)
        {
            frequency = minFrequency;
        }

        mFrequency = frequency;

        Hotspot.hotspotLog(TAG, Log.INFO, "reset(frequency="  + mFrequency );
        // Cancels the earlier periodic task so that only the one scheduled below keeps running.
        stop();
        final SchedulerForRadioControl host = this;
        Runnable task = new Runnable() {
            public void run(){
                host.execute();
            }
        };
        // With immediate the first run starts at once, otherwise after one full period; because
        // the pool has one thread, runs never overlap.
        mFutureTask = scheduler.scheduleAtFixedRate(task, (immediate ? 0 : frequency), frequency, TimeUnit.MILLISECONDS);
    }
    
    public SchedulerForRadioControl(boolean cvnEnabled)
    {
        // No executor is made here; reset() creates one on its first call.
        if(!cvnEnabled)
        {
            stop();
        }
        else
        {
            start();
        }
    }

    public void start()
    {
        scheduler = Executors.newScheduledThreadPool(1);
    }
    
    public void stop()
    {
        // cancel(true) also interrupts a run in progress; the executor itself stays alive so
        // reset() can schedule on it again.
        if(mFutureTask != null)
            mFutureTask.cancel(true);
    }
}
