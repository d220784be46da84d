package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.TrafficStats;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scan-list cycle at a fixed rate on a single-thread scheduled executor created by
 * start().
 */
public class SchedulerForScanList {

	private final String TAG = "SchedulerForScanList";
	
	private ScheduledExecutorService scheduler;
	private static final int MAX_PREFERRED_LIST_SIZE = 100;
	ScheduledFuture mFutureTask = null;
	int mFrequency; 

	/**
	 * The order matters: scan, mark results available, show the EULA once, trim, expire the
	 * blacklist, process results, mark them unavailable, evaluate the network, then record stats.
	 * Throwables are caught so the fixed-rate task keeps running.
	 */
	public void execute()
	{
		Hotspot.hotspotLog(TAG, "called execute for ScanListScheduler");
		
		if(HotspotService.getInstance().cvnDisabled() || HotspotService.getInstance().passiveMode())
		{
			Hotspot.hotspotLog(TAG, "execute(): CVN is disabled or in passive mode");
			return;
		}	

		try
		{
			Context context = HotspotService.getInstance().getContext();
			HotspotPolicy hotspotPolicy = HotspotService.getInstance().getHotspotPolicy();

			if(context == null){
				Hotspot.hotspotLog(TAG, "null context");				
				return;
			}

			if(hotspotPolicy == null){
				Hotspot.hotspotLog(TAG, "null policy");
				return;
			}
			
			//get the next scan time from preferences
			SharedPreferences hotspotServiceState =  context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			// -1 means no time is stored. A scan is requested when the time is missing or has
			// already been reached.
			long nextScanTime = hotspotServiceState.getLong("next-scan-time", -1);
			//compare the saved next scan time to current
			if (nextScanTime == -1 || nextScanTime <= System.currentTimeMillis()){
	            WiFiManager wifiManager = HotspotRadioControl.selectWiFiManager(context);
	            if (wifiManager != null) {
	                Hotspot.hotspotLog(TAG,"Requesting a scan now");
	                wifiManager.startScan();
	            }
	        }	
			
			// Necessary to reflect that we have an updated set of scan results.
			HotspotService.getInstance().setScanResultsAvail();

			// Show the EULA
			if((!HotspotService.getInstance().getGlobalTCAccepted() && 
				(!HotspotService.getInstance().mEulaNoticeDisplayed &&
				hotspotPolicy.getValueBoolean("show-eula-on-first-scan") &&
				!HotspotService.getInstance().isFirstScanProcessed())))
			{
				// Set before the EULA is shown so the next cycle does not show it again.
				HotspotService.getInstance().setFirstScanProcessed(true);
				HotspotNotificationManager.getInstance().showGlobalEULA();
			}

			// Trim the outstanding preferred list.
			HotspotService.getInstance().trimPreferredList(MAX_PREFERRED_LIST_SIZE, false);

			// Make sure the blacklist is up 2 date
			HotspotService.getInstance().clearExpiredBlacklistEntries();

			// Process any scan results
			HotspotService.getInstance().doProcessScanResults();
			//after processing the result set it to false
			HotspotService.getInstance().setScanResultsUnavail();
			
			// CVN is checked again here, as it can change while results are processed. Evaluation
			// also requires auto-connect.
			if (HotspotService.getInstance().cvnDisabled() || !HotspotService.getInstance().autoConnectEnabled())
			{
				Hotspot.hotspotLog(TAG, "evaluateNetwork(): CVN is disabled or AutoConnect is disabled");
			}
			else
			{
				// Make sure cvn is happy with whatever was specified here.
				HotspotService.getInstance().getIntelligentNetworkManager().evaluateNetwork();
			}
			//print the ltestats
			HotspotService.getInstance().printCommaSeparatedLTEStats();
			//update the HotspotStatistics values with the WiFi stats here
			HotspotStatistics hotspotStatistics = HotspotService.getInstance().getHotspotStatistics();
			TrafficStats tStats = new TrafficStats();
			long wifiTxBytes = tStats.getWifiTxBytes();
			long wifiRxBytes = tStats.getWifiRxBytes();
			hotspotStatistics.recordWiFiTx(wifiTxBytes);
			hotspotStatistics.recordWiFiRx(wifiRxBytes);
		}
		catch(Throwable ex){
			Hotspot.hotspotLog(TAG,  "Throwable in scan list thread: " + ex.toString());
			Hotspot.hotspotLogStackTrace(TAG, ex);

		}
	}

	/**
	 * Requires start() to have run first, meaning the object was built with cvnEnabled true;
	 * otherwise scheduler is null. Unlike the radio scheduler, there is no minimum here. The
	 * frequency must be positive, or scheduleAtFixedRate throws IllegalArgumentException.
	 */
	public void reset(int frequency, boolean immediate)
	{
		mFrequency = frequency;
		Log.d(TAG, "reset(frequency="  + mFrequency );
		stop();
		final SchedulerForScanList host = this;
		Runnable task = new Runnable() {
			public void run(){
				host.execute();
			}
		};
		mFutureTask = scheduler.scheduleAtFixedRate(task, (immediate ? 0 : frequency), frequency, TimeUnit.MILLISECONDS);
	}

	public SchedulerForScanList(boolean cvnEnabled)
	{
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

	/**
	 * Cancels with interrupt and keeps the executor for a later reset().
	 */
	public void stop()
	{
		if(mFutureTask != null)
			mFutureTask.cancel(true);
	}
}
