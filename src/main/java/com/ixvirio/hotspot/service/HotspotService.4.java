package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotNetworkBind;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Report scheduling and failure counts are persisted in the "hotspotservice" preferences, and
 * registration status in "hotspot".
 */
public class HotspotService extends Service {
	private int EWFN_CPID;

	private static Context mContext = null;

	private Hotspot   mHotspot = null;
	private HotspotConnectionHistory mHotspotConnectionHistory = null;
	private HotspotScheduler mHotspotScheduler = null;
	private WiFiManager mWm = null;

	/**
	 * This flag is the profile-update lock; handleCpidChange releases it in its finally block.
	 */
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false); 

	private String mCurrentSsid = null;
	private String mCurrentBssid = null;

	private Thread mReportThread = null;

	private HotspotPolicy mHotspotPolicy = null;
	private HotspotNetworkCallback mNetworkCallback;
	/**
	 * This is the monitor for getWifiNetworkByParsingAllNetworks; its timed retry wait releases
	 * it.
	 */
	final Object wifiNetworkLock;

	private int getRegState() {
		SharedPreferences prefs = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		String regStatus = prefs.getString("registration-status", "unknown");
		// "pending" maps to 151 and "complete" to 150. Anything else, including the "unknown"
		// default for a missing key, gives 153.
		int regState = 153;
		if (regStatus != null && regStatus.equals("pending")) {
			regState = 151;
		}
		else if (regStatus != null && regStatus.equals("complete"))  {
			regState = 150;
		}
		Hotspot.hotspotLog("HotspotService", "regStatus: " + regStatus + "; regState: " + regState);
		return regState;
	}

	private int getReportFailures() {
		return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getInt("report-failures", 0);
	}

	private long getReportingInterval(boolean inFailure) {
		long interval = 0;
		int failures = 0;
		if (inFailure) {
			// Passing true has a side effect: the stored failure count is incremented before the
			// retry limit is checked.
			failures = incReportFailures();
		}
		// Retry after the short failure delay until the retry limit is reached
		if ((inFailure) && (failures < mHotspotPolicy.getValueInteger("reporting-retries", 10)+1))  {
			interval = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
		}
		else {
			interval  = mHotspotPolicy.getValueInteger("reporting-interval", 86400);
			setReportFailures(0);
		}
		// Never defer for more than 30 days
		if (interval > 2592000L) {
			interval = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
		}
		return interval;
	}

	private int getSecurity(WifiConfiguration config) {
		int security = 1;
		// The checks run in precedence order: WPA-PSK beats EAP/802.1X. Without either, a missing
		// WEP key 0 gives 0 and a present one leaves the default 1.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			security = 4;
		} else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			security = 2;
		} else if (config.wepKeys[0] == null) {
			security = 0;
		}
		return security;
	}

	private String getVpnPolicyNetworkType() {
		return mHotspotPolicy.getValueString("safetynet-network-type");
	}

	@TargetApi(Build.VERSION_CODES.M)
	private Network getWiFiNetworkUsingNetworkCallback(ConnectivityManager cm) {
		Network wifiNet = null;
		try {

			// The callback is created once and reused on later calls. If construction fails, null
			// is returned before any request is made.
			if (mNetworkCallback == null) {
				Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Creating callback");
				try {
					mNetworkCallback = new HotspotNetworkCallback();
				}
				catch (Exception e)
				{
					Hotspot.hotspotLog("HotspotService", Log.ERROR, "Failed to create Network callback");
					Hotspot.hotspotLogStackTrace("HotspotService", e);
					return wifiNet;
				}
			}
			else {
				Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Re-using old callback");
			}

		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}


		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				cm.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).build(), mNetworkCallback);
		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e); 
		}

		try {
			// Blocks until the callback reports a network. After an interruption the result is
			// still read and may be null.
			mNetworkCallback.block();
		} catch (InterruptedException e) {
			Hotspot.hotspotLog("HotspotService", "Interrupted waiting for Network object");
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

		Hotspot.hotspotLog("HotspotService", "Leaving getWiFiNetwork");
		wifiNet = mNetworkCallback.network();
		return wifiNet;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private Network getWifiNetworkByParsingAllNetworks(ConnectivityManager cm, int tries) {

		synchronized(wifiNetworkLock) {

			Network[] networks;
			Network wifiNetwork = null;

			try {
				HotspotNetworkBind.logAllNetworkCapabilities(this);
				networks = cm.getAllNetworks();
				for (Network n : networks) {	
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net desc" + n.toString());
					// getNetworkCapabilities returns null for a network that has already gone
					// away; the resulting exception lands in the retry path below.
					NetworkCapabilities caps = cm.getNetworkCapabilities(n);
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net cap" + caps.toString());

					// Only plain Wi-Fi counts: Wi-Fi Direct, VPN and restricted networks are
					// skipped, and the first match in getAllNetworks order wins.
					if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) {

						// Check if we've found multiple wifi networks, we'll just return the first
						if (wifiNetwork == null)
						{
							Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork ::  Wifi Network = " + n.toString());    
							wifiNetwork = n;
						} else {
							Hotspot.hotspotLog("HotspotService", Log.INFO, "Found multiple WiFi networks, selected " + wifiNetwork.toString() + " ignoring " + n.toString());
						}

					}
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace("HotspotService", e);
				wifiNetwork = null;
				// Wait a second and retry while tries remain
				if (tries > 0)
				{						
					// wait() releases wifiNetworkLock for up to one second so other callers are
					// not held out. The recursive call re-enters the same monitor, giving at most
					// tries + 1 attempts in all.
					try { wifiNetworkLock.wait(1*1000); } catch(Exception ee) { Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted"); } ;
					wifiNetwork = getWifiNetworkByParsingAllNetworks(cm,tries-1);
				}
			}
			return wifiNetwork;
		}
	}

	@SuppressLint("CommitPrefEdits")
	private boolean handleAggregateReport() {
		boolean report = true;
		Hotspot.hotspotLog("HotspotService", "Attempting to handle a X-DS-AGGREGATE-REPORT");

		if (HotspotRadioControl.isAirplaneMode(mContext) && !CoreUtils.isWifiConnected(mContext, null)) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - in airplane mode with no wifi");
			report = false;

		} else if (mReportThread != null) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - report thread null");
			report = false;

		} else if (getGlobalTCState() != 1) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - global TCs not accepted");
			report = false;

		} else {

			SharedPreferences hotspotServicePrefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			long nextAggregateReportTime = hotspotServicePrefs.getLong("next-aggregate-report", 0);

			if (nextAggregateReportTime == 0) {
				// On the very first call this only records when the first report is due and sends
				// nothing. getReportFailures() > 0 also bumps the failure count through
				// getReportingInterval. The factor of 1000 turns seconds into milliseconds.
				long nextTime = System.currentTimeMillis() + (1000 * getReportingInterval(getReportFailures() > 0));
				SharedPreferences.Editor ed = hotspotServicePrefs.edit();
				ed.putLong("next-aggregate-report", nextTime);
				ed.commit();
				report = false;

			} else if (nextAggregateReportTime > System.currentTimeMillis()) {
				Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - too soon elapsed time = " + (nextAggregateReportTime - System.currentTimeMillis()));
				report = false;
			} else {
				// We must check this last
				if (cvnDisabled()) {
					report = true;
				}
			}
		}

		return report;
	}

	private void handleAutoConnectChange(boolean previousState, boolean newState) {
		try {
			if (previousState) {
				if (!newState) {
					// autoconnect was previously enabled (true) and has changed to (false)
					mHotspotScheduler.cancelAllScheduleItemExcluding(new String[]{HotspotStatsUpdateTask.TYPE});

					trimPreferredList(
							-1, 
							false);


					HotspotNotificationManager.getInstance().hideNotification(true);
					HotspotNotificationManager.getInstance().hideTCNotification();
					HotspotNotificationManager.getInstance().hidePostLoginNotification();
				}
			} else {
				if (newState) {
					// autoconnect was previously disabled (false) and has changed to (true)
					bootStrapSchedulerTasks();
					// Make sure curator still enabled
					if (!autoConnectEnabled()) {
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: curator is disabled, returning");
						return;
					}
					if (mWm == null) return;
					if (!mWm.isWifiEnabled()) {
						return;
					}

					// - wifi not connected: start the schedule scan task
					// - wifi connected: do login 
					if ( !CoreUtils.isWifiConnected(mContext, null) ) {
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange scheduling scanning");
						// wifi is not fully connected (and logged in yet), enable scanning
						scheduleScanTask(true);                                   
						int smallIconId = ResourceHelper.getId(mContext, "status_offline");
						postServiceNotification(selectMessage("old_wifi_not_connected", "wifi_not_connected"), smallIconId, 0); 	
					} else {
						// If we are already connected to a SSID when starting the client then handle it
						doHotspotLogin();
						String wifiNetworkName = "N/A";

						if (mCurrentSsid!= null) {
							wifiNetworkName = CoreUtils.unhexString(mCurrentSsid);
						}

						// show a different network name for a managed network
						int smallIconId = ResourceHelper.getId(mContext, "status_offline");
						String msg = ResourceHelper.getString(mContext, "wifi_logged_in");
						ScanEntry se = getScanList().entry(new SSID(mCurrentSsid, mCurrentBssid));
						boolean cvn = false;
						if (se != null) {
							cvn = se.isManaged();
						}
						// Managed networks show the CVN suffix instead of the SSID. "N/A" is shown
						// when no SSID is known.
						String titleString = String.format(msg, 
								cvn?ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix"):wifiNetworkName);
						postServiceNotification(titleString, smallIconId, 2);
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: Scheduling periodic login");
						schedulePeriodicLogin();
					}
				}
			}
		}
		catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

	}


	private void handleConnectionHistoryConnectionStateChange(NetworkInfo networkInfo) {

		boolean shouldhandle = true;

		if (networkInfo != null) {
			if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				return;
			}
			// A null NetworkInfo is treated as a connect event and the current connection is read
			// instead. Non-Wi-Fi events are dropped.
			shouldhandle = networkInfo.isConnectedOrConnecting();
		}

		if (shouldhandle) {
			if (mWm == null || !mWm.isWifiEnabled()) {
				return;
			}
			// The true flag is passed unconditionally; the supplicant-state check in the overload
			// is what actually filters.
			handleConnectionHistoryConnectionStateChange(mWm.getConnectionInfo(), true);
		}
	}

	private void handleConnectionHistoryConnectionStateChange(WifiInfo connectionInfo, boolean wifiConnected) {

		// Disabled - nothing to do
		if (!autoConnectEnabled()) {
			Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: curator is disabled, returning");
			return;
		}

		if ((mHotspotConnectionHistory == null) || mHotspotConnectionHistory.isDisabled()) {
			Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: connection history is disabled");
			return;	
		}

		// Passive mode - don't do anything while in passive mode
		if (!autoConnectEnabled() || passiveMode()) {
			Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: client is not autoconnecting or is in passive mode, not modifying connection history");
			return;
		}

		if (connectionInfo == null) {
			Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null WifiInfo");
			return;
		}

		// Only a fully completed supplicant association is recorded; earlier handshake states are
		// ignored.
		if ((wifiConnected == true) && (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED)) {

			SSID ssid = new SSID(connectionInfo);

			if (ssid.getBssid()!=null) {
				if (ssid.toString() != null) {
					Date now = new Date();
					Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: processing connection event @ " + now + " for BSSID = " + ssid.getBssid() + " and SSID = " + ssid.toString());

					boolean updateSecurity = false;
					String securityCapability =  "";

					HotspotConnectionHistory.HotspotLocation hotspotLocation = mHotspotConnectionHistory.fetchHistoryEntry(ssid.getBssid(), ssid.toString());

					// Does this entry exist in the connection history?
					if ((hotspotLocation == null) || hotspotLocation.isEmpty()) {
						Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: adding new entry for BSSID = " + ssid.getBssid() + " SSID = " + ssid.toString());

						hotspotLocation = mHotspotConnectionHistory.addHistoryEntry(ssid.getBssid(), ssid.toString(), 
								mHotspotConnectionHistory.getSecurityCapability(ssid.getBssid(), ssid.toString()),
								now.getTime());
					} else if ((hotspotLocation.mSecurity == null) || hotspotLocation.mSecurity.trim().equals("")) {
						// existing entry without a security capability - fetch it
						securityCapability = mHotspotConnectionHistory.getSecurityCapability(hotspotLocation.mBssid, hotspotLocation.mSsid);
						Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: security capability =  " + securityCapability);
						updateSecurity = true;
					}

					if ((hotspotLocation != null) && !hotspotLocation.isEmpty()) {
						// The current BSSID must be set before the LocationTask below is built,
						// since the task is created with getCurrentBssid().
						mHotspotConnectionHistory.setCurrentBssid(ssid.getBssid());
						hotspotLocation = mHotspotConnectionHistory.bumpHistoryEntryConnectionCount(ssid.getBssid(), ssid.toString());

						// After bumping the connection count, purge entries that exceeded their lifetime.
						mHotspotConnectionHistory.purgeExceededLifetime();

						// The security value is written onto the entry returned by the bump, so
						// the stored update also carries the new connection count.
						if (updateSecurity) {
							// persist the reported security capability
							hotspotLocation.mSecurity = securityCapability;
							mHotspotConnectionHistory.updateHistoryEntry(hotspotLocation);
						} 

						Location location = hotspotLocation.getLocation();
						if ((location == null) || !mHotspotConnectionHistory.locationIsAccurate(location) || mHotspotConnectionHistory.locationIsStale(location)) {
							if (location != null) {
								Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: connection history location invalid: " +
										" provider = " + location.getProvider() + 
										", time = " + location.getTime() + 
										" , accuracy = " + location.getAccuracy() +
										", is accurate = " + (mHotspotConnectionHistory.locationIsAccurate(location) ? "true" : "false") +
										", is stale = " + (mHotspotConnectionHistory.locationIsStale(location) ? "true" : "false"));
							} else {
								Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null connection history location");
							}

							// At most one location refresh runs at a time. A queued LocationTask
							// or an update already in progress suppresses another.
							if (!mHotspotScheduler.scheduleItemExists(HotspotConnectionHistory.LocationTask.TYPE) && 
									!mHotspotConnectionHistory.locationUpdateInProgress()) {

								//
								// If we have connected to this access point before (location not null) and the
								// location has gone stale, touch the history entry
								//
								if ((location != null) && mHotspotConnectionHistory.locationIsStale(location)) {
									mHotspotConnectionHistory.touchHistoryEntry(hotspotLocation.mBssid, hotspotLocation.mSsid, true);
								}

								Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: schedule location update for: " + mHotspotConnectionHistory.getCurrentBssid());
								HotspotConnectionHistory.LocationTask task = new HotspotConnectionHistory.LocationTask(mHotspotConnectionHistory.getCurrentBssid(), this);
								task.executeWithThread();
							} else {
								Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: already processing location update, skipping requesting location update for hotspot");
							}



						} else {
							Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: nothing to do for: " + mHotspotConnectionHistory.getCurrentBssid());
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: failed to find/create entry for BSSID = " + ssid.getBssid());
					}

				}
			}			
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void handleCpidChange() {
		if(acquireProfileUpdateLock()){ // acquired lock
			try{
				SharedPreferences settings = getSharedPreferences("hotspotservice", MODE_PRIVATE);
				int oldCpid = settings.getInt("cpid", -1);
				// Returning here still runs the finally block, so the profile-update flag is
				// always cleared.
				if(oldCpid == -1)   return;
				if(mHotspot.hotspotCredentialDelete(oldCpid))  // delete cpid
				{
					// The stored cpid is replaced only when both the delete and the enable
					// succeed. Otherwise the old value stays and a later call repeats the change.
					if(mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false))
					{
						Hotspot.hotspotLog("HotspotService", "handleCpidChange() EWFN CPID changed " + oldCpid + " -> " + EWFN_CPID);          
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("cpid", EWFN_CPID);
						editor.commit();

						// remove external database
						HotspotDB.deleteExternalDb(mContext, true);
						Hotspot.hotspotLog("HotspotService", "handleCpidChange() Removed old external DB");

					}
				}
			}
			catch(Exception e){
				Hotspot.hotspotLog("HotspotService",e.toString());
			}
			finally{
				mProfileUpdateRunning.set(false);    
			}
		}else{
			Hotspot.hotspotLog("HotspotService","handleCpidChange() failed to acquire lock");
		}
	}

	private void handleCredentialDelete(int cpid) {
		HotspotDB db = openHotspotDB(false, true);
		if (db != null)
		{
			try 
			{
				// Profiles are read before deletion because the list is still needed to remove
				// each Wi-Fi network afterwards. An early return still closes the DB in the
				// finally block.
				ArrayList<HotspotProfile> profiles = db.getProfilesForCpid(cpid);
				if ((profiles == null) || (profiles.size() < 1))
				{
					return;
				}

				// remove all profiles
				db.deleteProfile(null, cpid);

				// remove the wifi network for each profile
				for (HotspotProfile profile : profiles) {
					SSID pssid = new SSID(profile.ssid);
					// Passes true when the profile carries a PSK or a WEP key.
					removeNetwork(pssid, ((profile.psk != null) || (profile.wepkey != null))?true:false);	
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: " + e.toString());
			} 
			finally
			{
				db.dbClose();
			}
		}
	}		

	private void handleDefaultStartupValues() {
		Hotspot.hotspotLog("HotspotService", "Pager mode passive=" + mHotspotPolicy.getValueInteger("passive") + " disabled=" + cvnDisabled());

		updateUI();
	}

}
