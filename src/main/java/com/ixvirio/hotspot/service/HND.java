/*
 * Decides, on each Wi-Fi scan, whether to broadcast an oft-seen-hotspot intent for a secure,
 * non-enterprise network the device keeps seeing but has not configured. processHndNotifications
 * reads its limits from policy and quits early on several conditions. It then picks the strongest
 * eligible scan entry and submits it to the oft-seen store only while Wi-Fi is disconnected. Next
 * it moves non-learning store entries between the reporting, monitoring, ignoring, missed-dialog
 * and learning states, and looks at qualifying learning entries only when no reporting, monitoring
 * or missed-dialog entry was handled. At most one intent goes out per pass, and sendOftSeenIntent
 * marks it pending in the store until cancelHNDNotificationAndDialog clears it.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixvirio.hotspot.actions.HotspotHNDActions;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotOftSeenStore.OftSeenHotspot;

import java.util.List;

/**
 * For Hotspot Network Detect; wrapper/utility functions.
 *
 */
public class HND {

	/**
	 * Built lazily by getInstance. The store is opened against the service singleton, and if
	 * dbOpen fails the field is left null, so getStore then returns null.
	 */
	protected HND() {
		mOftSeenStore = new HotspotOftSeenStore(HotspotService.getInstance());
		if (!mOftSeenStore.dbOpen()) {
			mOftSeenStore = null;
		}
	}

	public HotspotOftSeenStore getStore() {
		return mOftSeenStore;
	}

	/**
	 * Send an intent for the given OftSeenHotspot
	 */
	private void sendOftSeenIntent(OftSeenHotspot entry, long now) {
		// The pending flag is set before broadcasting, so later passes see isNotificationPending
		// and hold back any new reporting or learning intent until cancelHNDNotificationAndDialog
		// clears the flag.
		mOftSeenStore.setNotificationPending(entry.ssid, entry.bssid, true);
		Intent myIntent = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
		// Sent to this app only: IntentReceiver (manifest) turns it into the HNDDialog flow.
		myIntent.setPackage(HotspotService.getInstance().getPackageName());
		myIntent.putExtra("ssid", entry.ssid);
		myIntent.putExtra("bssid", entry.bssid);
		Hotspot.hotspotLog(TAG, "Sending Oft Seen broadcast for ssid=" + entry.ssid + " bssid=" + entry.bssid);
		HotspotService.getInstance().sendBroadcast(myIntent);
	}

	
	/*
	 *  - returns true if any HND network is in STATE_MONITORING, false otherwise
	 */	
	private boolean getAnyHNDNetworksInMonitoringState() {
		// Stops at the first monitoring entry. A null array from the store counts as no monitoring
		// entry.
		boolean result = false;
	
		OftSeenHotspot[] nonLearningHotspots = mOftSeenStore.getNonLearning();
		if (nonLearningHotspots != null) {
			for (int i = 0; i < nonLearningHotspots.length; i++) {
				if (nonLearningHotspots[i].state == STATE_MONITORING) {
					Hotspot.hotspotLog(TAG, "HND network in STATE_MONITORING - HND will continue to monitor this network :" + nonLearningHotspots[i].ssid);
					result = true;
					break;
				}
			}
		}	
	
		return result;
	}
	
	
	/*
	 * - moves any already configured reporting/ignoring/missed-dialog networks to MONITORING, and removes
	 *   the not configured ones from the store so they start learning again
	 */
	private void moveRedundantHNDHotspots() {
		// Learning and monitoring entries are left alone. A configured reporting, ignoring or
		// missed-dialog entry goes to monitoring with its counters reset. An unconfigured one is
		// deleted so it has to qualify again from scratch.
		OftSeenHotspot[] nonLearningHotspots = mOftSeenStore.getNonLearning();
		HotspotService tmpService = HotspotService.getInstance();		
		if (nonLearningHotspots != null) {						
			for (int i = 0; i < nonLearningHotspots.length; i++) {					
				if ((nonLearningHotspots[i].state == STATE_REPORTING) || (nonLearningHotspots[i].state == STATE_IGNORING) || (nonLearningHotspots[i].state == STATE_MISSED_DIALOG)) {
					if (tmpService.isNetworkConfigured(nonLearningHotspots[i].ssid)) {
						nonLearningHotspots[i].resetReportingCounters();
						nonLearningHotspots[i].setState(STATE_MONITORING);
						Hotspot.hotspotLog(TAG, "Moved already configured net: " + nonLearningHotspots[i].ssid + " to MONITORING");
					} else {
						// fresh start basis:
						mOftSeenStore.remove(nonLearningHotspots[i]);
						Hotspot.hotspotLog(TAG, "Moved " + nonLearningHotspots[i].ssid + " back to learning");						
					}
				}
			}			
		}		
	}

	/**
	 * @return the HND popupMode (0: notification; 1:dialog)
	 */
	public static int popupMode() {
		// Stays -1 until a processHndNotifications pass reaches the policy reads. After that it
		// holds the last policy value, compared against BY_NOTIFICATION (0) and BY_DIALOG (1).
		return popupMode;
	}
	
	
	/** 
	 * Clean up any pending HND notification/dialog
	 */ 
	public void cancelHNDNotificationAndDialog() {		
		// Acts only when both pending SSID and BSSID are non-null and the pending flag is set;
		// otherwise the call does nothing. The cancel time is stored as that network's
		// last-sent-intent time, which the reporting branch measures max-notice-frequency from.
		String notificationBSSID = mOftSeenStore.getPendingNotificationBSSID();
		String notificationSSID = mOftSeenStore.getPendingNotificationSSID();			
		if (notificationSSID != null && notificationBSSID != null && mOftSeenStore.isNotificationPending()) {
			// pending notification, cancel it
			Hotspot.hotspotLog(TAG, "cancelHNDNotificationAndDialog: resetting state, notification and dialog for" + notificationSSID);	
			mOftSeenStore.setNotificationPending(null, null, false);
			mOftSeenStore.setLastSentIntent(notificationSSID, notificationBSSID, System.currentTimeMillis());
			HotspotNotificationManager.getInstance().hideHNDNotification();
			HotspotHNDActions.getInstance().doClear();			
		}
	}
	
	/**
	 * Main entry point for processing scanned networks for HND notifications. Updates the oft-seen store
	 * and decides whether to send an oft-seen hotspot broadcast.
	 * 
	 * @param activeList current scan list
	 */
	public void processHndNotifications(ScanList activeList) {

		// The whole pass sits in one try block, so any runtime failure is logged and dropped and
		// never reaches the scan caller.
		try {			
			List<ScanEntry> results = activeList.getActive();
			HotspotService tmpService = HotspotService.getInstance();
			HotspotPolicy mPolicy = tmpService.getHotspotPolicy();
			if (results == null) {
				Hotspot.hotspotLog(TAG, "Scan list Results null - Not processing HND");
				return;
			}
			
			if (!tmpService.getGlobalTCAccepted()) {
				Hotspot.hotspotLog(TAG, "Global TC's not accepted - Not processing HND");
				return;
			}

			if (tmpService.passiveMode()) {
				Hotspot.hotspotLog(TAG, "In passive mode - Not processing HND");
				return;
			}
			
			// Unlike the disabled check below, these early returns leave a pending notification
			// and the store untouched.
			if (results.size() == 0) {
				Hotspot.hotspotLog(TAG, "Results set empty - Not processing HND");
				return;
			}

			ScanEntry submit = null;

			// The day-valued limits are later multiplied by timeInterval. For example,
			// ignoreNotSeenDays 7 with the default one-day interval gives 7 × 86,400,000 =
			// 604,800,000 ms.
			int minUniqueDays = mPolicy.getValueInteger("net-detect-min-unique-days");
			int maxNoticeDays = mPolicy.getValueInteger("net-detect-days-limit");
			int maxNoticeFrequency = mPolicy.getValueInteger("net-detect-max-notice-frequency");
			int maxNoticeNumber = mPolicy.getValueInteger("net-detect-max-notice-number");
			int ignoreNotSeenDays = mPolicy.getValueInteger("net-detect-ignore-not-seen-days");
			int noConnectDays = mPolicy.getValueInteger("net-detect-no-connect-days");
			// Refreshed on every pass that gets this far, before any of the later returns, so the
			// static popupMode() reflects the most recent policy.
			popupMode = mPolicy.getValueInteger("net-detect-direct-popup");
			Hotspot.hotspotLog(TAG, "X-HND processHndNotifications minUniqueDays: " + minUniqueDays +  " days-limit  : " + maxNoticeDays
								+ " max-notice-frequency: " + maxNoticeFrequency + " max-notice-number : " + maxNoticeNumber 
								+ " ignore-not-seen-days: " + ignoreNotSeenDays + " no-connect-days : " + noConnectDays
								+ " HNDPopupMode: " + popupMode);

			// HND needs the policy switch, auto-connect and Wi-Fi all enabled
			boolean netDetectEnabled = mPolicy.getValueBoolean("net-detect-enabled") ;
		
	    	// When any of the three switches is off, a pending notification is cleared and the
	    	// store is left as is.
	    	if (!netDetectEnabled || !tmpService.autoConnectEnabled() || !tmpService.getWiFiManager().isWifiEnabled()) {
	    		Hotspot.hotspotLog(TAG, "processHndNotifications: HND, Wi-Fi or autoConnectEnabled was disabled - quit");
	    		cancelHNDNotificationAndDialog();
	    		return;
	    	}

	    	// unless HND is monitoring a network, step aside when the user has saved, secure networks
	    	// and policy does not allow HND in that case
	    	if (!getAnyHNDNetworksInMonitoringState()) {
		    	// This check runs only when no entry is monitoring. With saved secure networks
		    	// present and policy forbidding HND, it clears pending state, moves or drops
		    	// redundant entries and ends the pass. If some entry is monitoring, the check is
		    	// skipped so that entry can still age back to learning.
		    	if (!mPolicy.getValueBoolean("net-detect-do-when-secure-saved")) {		    	
			    	int numberOfSavedSecureNetsImAwareOf = tmpService.getNumNetworks(true);
			    	if (numberOfSavedSecureNetsImAwareOf > 0) {
			    		Hotspot.hotspotLog(TAG, "processHndNotifications: Found 1 or more user's saved (secure) network - quit HND");
			    		cancelHNDNotificationAndDialog();
			    		moveRedundantHNDHotspots();
			    		return;
			    	} else {
			    		Hotspot.hotspotLog(TAG, "processHndNotifications: no current home network HND continuing");
			    	}
		    	} else {
		    		Hotspot.hotspotLog(TAG, "processHndNotifications: policy setting is to do HND despite having saved, secure networks ");	    		
		    	}
	    	}
	    			
			// Set when any non-blacklisted profile-database network is visible and CVN is not
			// disabled. It suppresses new reporting and learning intents, but store submission and
			// state changes still happen.
			boolean cvnDetected = false;
			// One timestamp serves the whole pass and is handed to the store before submit, so
			// every age comparison below uses the same instant.
			long timeNow = System.currentTimeMillis();
			mOftSeenStore.setCurrentTime(timeNow);

			for (ScanEntry scanResult : results) {
		    	// The same flag serves as the passpoint argument for the profile lookup and as the
		    	// secure-network filter for the candidate.
		    	boolean isPasspointEnabled = CoreUtils.hasSecureCapabilities(scanResult.capabilities);		    				    			
	    		if(tmpService.isInProfileDb(scanResult.ssid.getString(), isPasspointEnabled)) {	    			
	    			Hotspot.hotspotLog(TAG, "processHndNotifications: CVN network detected, ssid: " + scanResult.ssid.toString());	    				    						    				    						    					
	    			// Blacklisted or CVN-disabled matches are skipped without setting cvnDetected.
	    			// In every branch, profile-database networks never become the submit
	    			// candidate.
	    			if (activeList.isPermanentlyBlacklisted(scanResult.ssid, scanResult.bssid) || tmpService.cvnDisabled()) {
	    				continue;
	    			} else {
	    				Hotspot.hotspotLog(TAG, "processHndNotifications: detected CVN network is not permanently blacklisted");
	    				cvnDetected = true;
	    				continue;
	    			}
	    		}
	    		
	    		// secure, non-enterprise network: keep the one with the strongest RSSI
	    		if (isPasspointEnabled && !CoreUtils.hasEnterpriseSecureCapabilities(scanResult.capabilities) && (submit == null || scanResult.rssi > submit.rssi)) {
					   // Keeps the strongest signal. For example, entries at -70 then -55 dBm
					   // leave -55 as submit. On a tie the earlier entry stays because the
					   // comparison is strict.
					   submit = scanResult;
	    		}
			}

			OftSeenHotspot[] learningHotspots = null;
			OftSeenHotspot[] qualifyingHotspots = null;
			
			// only submit to the store while Wi-Fi is not connected
			if (!CoreUtils.isWifiConnected(tmpService, null)) {
				Hotspot.hotspotLog(TAG, "toSubmit: Wifi not connected");		
				if (submit != null) {
					// qualifyingHotspots is fetched only here, so the learning phase below can run
					// only on a disconnected pass that found a candidate.
					mOftSeenStore.submit(submit);
					// Now get any now qualified learning hotspots.
					qualifyingHotspots = mOftSeenStore.getQualifyingLearning(minUniqueDays, maxNoticeDays);
				}
			} else {
				Hotspot.hotspotLog(TAG, "Wifi connected, not submitting");				
				// While connected, nothing is submitted, qualifyingHotspots stays null, and
				// redundant reporting, ignoring and missed-dialog entries are resolved.
				cancelHNDNotificationAndDialog(); // will clean notification and Hotspot Network Detected Dialog
				moveRedundantHNDHotspots();
			}					
						
			OftSeenHotspot intentHotspot = null;

			/* now process non-learning lists; set if any reporting, monitoring or missed-dialog entry was processed */
			boolean nonLearningProcessed = false;
			// Read again here so it reflects the submit, removals and state moves made above.
			OftSeenHotspot[] nonLearningHotspots = mOftSeenStore.getNonLearning();
			if (nonLearningHotspots != null && nonLearningHotspots.length > 0) {

				// A policy value of -1 means one day. Any other value becomes the unit every
				// day-based limit is multiplied by. Because timeInterval is long, products such as
				// ignoreNotSeenDays * timeInterval are computed in long arithmetic.
				long timeInterval = mPolicy.getValueInteger("hnd-time-interval");
				if (timeInterval == -1) timeInterval = ONE_DAY;
				Hotspot.hotspotLog(TAG, "Processing " + nonLearningHotspots.length + " NON-Learning hotspots...");

				for (int i = 0; i < nonLearningHotspots.length; i++) {
					// Learning entries fall to default and are untouched here. Ignoring entries do
					// not set nonLearningProcessed, so they never block the learning phase.
					switch (nonLearningHotspots[i].state){						
						case STATE_IGNORING:
							Hotspot.hotspotLog(TAG, "X-HND-Ignoring " + nonLearningHotspots[i].ssid + "/" + nonLearningHotspots[i].bssid + 
											" not seen since " + (timeNow - nonLearningHotspots[i].lastSeen)/ONE_DAY + " days");							

							// A configured ignored network goes to monitoring. Otherwise it
							// returns to learning once it has gone unseen for ignoreNotSeenDays
							// units.
							if (tmpService.isNetworkConfigured(nonLearningHotspots[i].ssid)) {							

								// User has already configured network, from any number of sources.
								Hotspot.hotspotLog(TAG, "X-HND-Ignoring processHndNotifications: already configured net: " + nonLearningHotspots[i].ssid);
								nonLearningHotspots[i].setState (STATE_MONITORING);
							} else
							if ((timeNow - nonLearningHotspots[i].lastSeen) >= (ignoreNotSeenDays * timeInterval)) {
								Hotspot.hotspotLog(TAG, "X-HND-Ignoring processHndNotifications: ignore-not-seen-days met for: " + nonLearningHotspots[i].ssid
										+ " moving to Learning state");							
								nonLearningHotspots[i].setState (STATE_LEARNING);
							}
							break;

						case STATE_REPORTING:
							// The branches are tried in order. A configured network goes to
							// monitoring. Otherwise the frequency and count limits must both pass
							// and the entry must match this pass's candidate. Otherwise an
							// exhausted count sends it to ignoring. For example, with frequency 2
							// and a one-day unit, an intent sent 36 h ago fails 36 h ≥ 48 h. With
							// numSentIntent 3 and maxNoticeNumber 3 the entry moves to ignoring.
							if (tmpService.isNetworkConfigured(nonLearningHotspots[i].ssid)) {
								// User has already configured network, from any number of sources.
								Hotspot.hotspotLog(TAG, "REPORTING STATE: processHndNotifications: already configured net: " + nonLearningHotspots[i].ssid);
								nonLearningHotspots[i].resetReportingCounters();
								nonLearningHotspots[i].setState (STATE_MONITORING);
							} else
		      				if ((timeNow - nonLearningHotspots[i].lastSentIntent) >= (maxNoticeFrequency * timeInterval) &&
		      					nonLearningHotspots[i].numSentIntent < maxNoticeNumber &&
		      					submit != null && nonLearningHotspots[i].ssid.equals(submit.ssid.getString()) && 
		      					nonLearningHotspots[i].bssid.equals(submit.bssid)) {
		      						Hotspot.hotspotLog(TAG, "X-HND-Reporting processHndNotifications: max-notice-frequency and max-notice-number criterion met for " + nonLearningHotspots[i].ssid);
		      						// Even when all the limits are met, the intent is withheld
		      						// while another is pending, Wi-Fi is connected or a CVN
		      						// network is visible. The entry stays in reporting and is
		      						// tried again on a later pass.
		      						if (!mOftSeenStore.isNotificationPending() && !CoreUtils.isWifiConnected(tmpService, null) && cvnDetected == false) {
		      							Hotspot.hotspotLog(TAG, "X-HND-Reporting Sending HND-Notification for " + nonLearningHotspots[i].ssid + "/" + nonLearningHotspots[i].bssid + " for " +
		      												(nonLearningHotspots[i].numSentIntent + 1) + "th time");
		      							intentHotspot = nonLearningHotspots[i];
		      					}
							} else
							if (nonLearningHotspots[i].numSentIntent >= maxNoticeNumber) {
								// pretty safe to chuck this back into the ignoring pile
								Hotspot.hotspotLog(TAG, "X-HND-Reporting processHndNotifications: max-notice-number exceeded for " + nonLearningHotspots[i].ssid + " moving to IGNORING STATE");
								nonLearningHotspots[i].resetReportingCounters ();
								nonLearningHotspots[i].setState (STATE_IGNORING);
							}

							// Runs whatever branch was taken above. If the entry's SSID has left
							// the scan list and it owns the pending notification, that
							// notification is cancelled.
							if (!activeList.isInScanList(new SSID(nonLearningHotspots[i].ssid))) {
								Hotspot.hotspotLog(TAG, "checking HND SSID still in scan list" + nonLearningHotspots[i].ssid);			

								String uSSID = mOftSeenStore.getPendingNotificationSSID();
								String uBSSID = mOftSeenStore.getPendingNotificationBSSID();
								if (uSSID != null && uBSSID != null && uSSID.equals(nonLearningHotspots[i].ssid) && uBSSID.equals(nonLearningHotspots[i].bssid)) {

									// the network aged out of the scan list, drop its pending notification
									Hotspot.hotspotLog(TAG, "X-HND-Reporting processHndNotifications: Removing pending notification for aged out" + nonLearningHotspots[i].ssid);
									cancelHNDNotificationAndDialog();
								}

							}
							// Set even when no intent was chosen, so any reporting entry keeps the
							// learning phase from running this pass.
							nonLearningProcessed = true;
							break;

						case STATE_MISSED_DIALOG:
							// Missed-dialog entries are acted on only in dialog mode (BY_DIALOG).
							// In notification mode they stay as they are but still count as
							// processed.
							if (popupMode == 1) {
								if (tmpService.isNetworkConfigured(nonLearningHotspots[i].ssid)) {

									// Already configured network, from any source.
									Hotspot.hotspotLog(TAG, "Missed-Dialog: processHndNotifications: already configured net: " + nonLearningHotspots[i].ssid);
									nonLearningHotspots[i].resetReportingCounters();
									nonLearningHotspots[i].setState (STATE_MONITORING);
								} else {
									//In Missed Dialog - dialog not cancelled via touch or ignore sequence
									// 1. Leave dialog till device enters a wake state
									// 2. Activity causes refresh of previous intent
									if (!activeList.isInScanList(CoreUtils.hexString(nonLearningHotspots[i].ssid))) {
										//SSID aged out, remove
										mOftSeenStore.remove(nonLearningHotspots[i]);
										Hotspot.hotspotLog(TAG, "X-HND-Missed-Dialog processHndNotifications: Removing network for aged out" + nonLearningHotspots[i].ssid);
										cancelHNDNotificationAndDialog();
																												
									} else {
										// Resends only while the screen is on. The entry goes back
										// to reporting and becomes the intent candidate without
										// the pending or CVN checks that the reporting branch
										// applies.
										if (HotspotUtil.isScreenOn(tmpService)) 	{
											intentHotspot = nonLearningHotspots[i];									
											Hotspot.hotspotLog(TAG, "X-HND-Missed-Dialog processHndNotifications: Woken up - Resending intent for " + nonLearningHotspots[i].ssid);								
											nonLearningHotspots[i].setState (STATE_REPORTING);											
										}
									}
								}							
							}
							nonLearningProcessed = true;
							break;

						case STATE_MONITORING:
							Hotspot.hotspotLog(TAG, "X-HND-Monitoring " + nonLearningHotspots[i].ssid + "/" + nonLearningHotspots[i].bssid + " not connected since " + 
								(timeNow - nonLearningHotspots[i].lastConnected)/ONE_DAY + " days");
							
					    	// Once lastConnected is older than noConnectDays units, the entry
					    	// returns to learning unless the device is connected to that exact
					    	// SSID and BSSID. In that case the inner break leaves the switch and
					    	// also skips setting nonLearningProcessed.
					    	if ((timeNow - nonLearningHotspots[i].lastConnected) >= (noConnectDays * timeInterval)) {
					    		if (CoreUtils.isWifiConnected(tmpService, null)) {
						    		// A null WifiManager or WifiInfo cannot prove a match, so the
						    		// entry falls through to the move back to learning.
						    		WifiManager mgr = (WifiManager)tmpService.getSystemService(Context.WIFI_SERVICE);
						    		if (mgr != null) {
						    			WifiInfo info = mgr.getConnectionInfo();
						    			if (info != null) {
						    				SSID actualSSID = new SSID(info);
						    				if (nonLearningHotspots[i].ssid.equals(actualSSID.getString()) && nonLearningHotspots[i].bssid.equals(info.getBSSID())) {
						    					// currently connected to this SSID/BSSID, leave it in monitoring
						    					break;
						    				} 
								    	}								    		
							    	}
						    	}
						    	
					    		Hotspot.hotspotLog(TAG, "X-HND-Monitoring processHndNotifications: no-connect-days met for " + nonLearningHotspots[i].ssid + " moving back to LEARNING_STATE");
					    		nonLearningHotspots[i].setState (STATE_LEARNING);
							}
							nonLearningProcessed = true;
							break;

						default:
							break;
					}

				} //while list
			}

			// learning hotspots are only processed when no non-learning entry was processed
			if (!nonLearningProcessed && qualifyingHotspots != null) {

				// Reached only when no reporting, missed-dialog or monitoring entry was processed
				// and this pass fetched qualifying entries.
				learningHotspots = qualifyingHotspots;
			
				/* now process Learning list */
				Hotspot.hotspotLog(TAG, "X-HND-Learning Processing " + learningHotspots.length + " learning hotspots...");

				for (int i = 0; i < learningHotspots.length; i++) {
					// Configured networks are dropped from the store rather than reported.
					if (tmpService.isNetworkConfigured(learningHotspots[i].ssid)) {
						Hotspot.hotspotLog(TAG, "X-HND-Learning processHndNotifications: removing already configured net: " + learningHotspots[i].ssid);
						mOftSeenStore.remove (learningHotspots[i]);
					} else
					if (submit != null && learningHotspots[i].ssid.equals(submit.ssid.getString()) && learningHotspots[i].bssid.equals(submit.bssid)) {

						// A match on SSID and BSSID with the submitted candidate becomes reporting
						// and is selected, unless a notification is pending or a CVN network was
						// seen. The break after the first match applies in both cases, so later
						// entries are not examined.
						if (!mOftSeenStore.isNotificationPending() && cvnDetected == false) 	{
							learningHotspots[i].setState (STATE_REPORTING);
							intentHotspot = learningHotspots[i];
							Hotspot.hotspotLog(TAG, "X-HND-Learning Adding " + submit.ssid + "/" + submit.bssid + " for HND-Notification");
						}
						break; // leave the learning process here, should catch one learning value
					}

				} // looping through oft-seen/learning
			}

			// intentHotspot holds only the last selection, so at most one broadcast goes out per
			// pass.
			if (intentHotspot != null)
			{
				sendOftSeenIntent(intentHotspot, timeNow);
			}

		} catch (Exception e) {
			// Logged at debug level together with the stack trace, and the pass simply ends.
			Hotspot.hotspotLog(TAG, Log.DEBUG, "Exception whilst processing HND");
			Hotspot.hotspotLogStackTrace(TAG, e);
		}

	}


	/** Singleton Methods and Members */
	public static HND getInstance() {
		// Lazy creation without synchronization. The first caller's construction opens the store
		// database.
		if (instance == null) {
			instance = new HND();
		}
		return instance;
	}
	private static HND instance = null;

	// the oft-seen hotspot store
	private HotspotOftSeenStore mOftSeenStore = null;
	
	// popup Mode
	public static int popupMode = -1;

	// oft-seen hotspot states
	private static final int STATE_LEARNING = 0;
	/**
	 * The switch above handles only states 1 to 4. Learning entries (0) reach processing only
	 * through getQualifyingLearning.
	 */
	private static final int STATE_REPORTING = 1;
	private static final int STATE_MONITORING = 2;
	private static final int STATE_IGNORING = 3;
	private static final int STATE_MISSED_DIALOG = 4;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. The L suffix makes the product and its uses long.
	 */
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	private static final String TAG = "HND";

	/**
	 * These are the two popupMode values. The missed-dialog branch compares popupMode with the
	 * literal 1, which equals BY_DIALOG.
	 */
	public static final int BY_NOTIFICATION = 0;
	public static final int BY_DIALOG = 1;
}
