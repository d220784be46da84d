package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    private static Context mContext = null;
	private static HotspotService mServiceContext = null;

	private Hotspot mHotspot = null;
	private HotspotConnectionHistory mHotspotConnectionHistory = null;
	private HotspotRadioControl mHotspotRadioControl = null;
	private WiFiManager mWm = null;
	private HotspotStatistics mHotspotStatistics = null;
	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;

	public boolean mEulaNoticeDisplayed = false;

	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private HotspotOftSeenStore mOftSeenStore = null;
	private long mAliveCheckStart = 0;

	private int EWFN_CPID;
	private HotspotPolicy mHotspotPolicy = null;
	HotspotMQueue mMq = null;

	    /*
	     * BroadcastReceiver class to receive Intents
	     */
	    private class HotspotBroadcastReceiver extends BroadcastReceiver {
	    	/**
	    	 * Catches every exception so one failing intent is logged and does not propagate to
	    	 * the caller.
	    	 */
	    	private void handleIntent(Context context, Intent intent) {
	    		try {
	    			Hotspot.hotspotLog("HotspotService", "recieved intent:" + intent.getAction());
	    			processIntent(context, intent);
	    		} catch (Exception e) {
	    			Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
	    			Hotspot.hotspotLogStackTrace("HotspotService", e);
	    		}
	    	}

			private void handlePolicyUpdates(Context context, Intent intent) {
				// These three calls sit outside the try, so an exception here skips everything
				// below and is caught only by handleIntent.
				mHotspotPolicy.reloadPolicy();
				Hotspot.CoreConfiguration coreconfig = initializeCoreConfig();
				mHotspot.reloadHotspotPolicy(coreconfig);

				try {

					Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + mHotspotPolicy.toString());
					// This snapshot is the baseline for every comparison below; each block from
					// here on acts only when its key differs between this snapshot and the
					// reloaded mHotspotPolicy.
					HotspotPolicy oldPolicy = new HotspotPolicy(mContext, true);
					Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + oldPolicy.toString());

					TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
					TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));

					int newcpid = mHotspotPolicy.getValueInteger("ewfn-cpid");
					if (newcpid != EWFN_CPID) {
						// EWFN_CPID is updated before cpidChanged() and handleCpidChange() run, so
						// both see the new value.
						EWFN_CPID = newcpid;
						if (cpidChanged()) {
							handleCpidChange();
						}
					}

					if (mHotspotConnectionHistory != null) {
						int capacity = mHotspotPolicy.getValueInteger("connection-history-capacity");
						// A capacity of 0 or less leaves the current capacity unchanged.
						if (capacity > 0) {
							if (mHotspotConnectionHistory.getCapacity() != capacity) {
								mHotspotConnectionHistory.setCapacity(capacity);
							}
						}
					}
					// These updates and the throughput test scheduling run on every reload,
					// whether or not their keys changed.
					mWifiQoEOverride.updatePolicy();
					mIntelligentNetworkManager.updatePolicy();
					HotspotNotificationManager notificationManager = HotspotNotificationManager.getInstance();
					boolean notificationEnabled = notificationManager.notificationsEnabled();
					// Notifications are hidden when disabled, but they are never re-shown here
					// when enabled.
					if (!notificationEnabled) {
						notificationManager.hideNotification(true);
					}

					if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
						mHotspotStatistics.scheduleThroughputTest();
					} else {
						mHotspotStatistics.cancelThroughputTest();
					}

					if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() && haveLocationPermission()) {
						if (mHotspotConnectionHistory == null) {
							Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
							mHotspotConnectionHistory = new HotspotConnectionHistory(mServiceContext,
									mHotspotPolicy.getValueInteger("connection-history-capacity"),
									mHotspotPolicy.getValueInteger("connection-history-capacity"),
									false,
									false,
									Hotspot.deviceId());
							if (cvnDisabled()) {
								handleConnectionHistoryConnectionStateChange(null);
							}
						} else {
							if (mHotspotConnectionHistory.isDisabled()) {
								mHotspotConnectionHistory.reopen(false);
								mHotspotConnectionHistory.setDisabled(false);
							}
						}
					} else {
						// With location history enabled but no location permission, the history is
						// left as it is. It is disabled and its database removed only when
						// location history itself is off.
						if (!mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
							if (mHotspotConnectionHistory != null) {
								mHotspotConnectionHistory.setDisabled(true);
								mHotspotConnectionHistory.removeDatabase();
							} else {
								HotspotConnectionHistory.removeDatabase(mServiceContext);
							}
						}
					}
					// A changed grey shade also clears T&C state and the scan list blacklist.
					if (oldPolicy.getValueInteger("max-grey-shade") != mHotspotPolicy.getValueInteger("max-grey-shade")) {
						mHotspot.hotspotSetMaxGreyShade(mHotspotPolicy.getValueInteger("max-grey-shade"));
						Hotspot.hotspotLog("HotspotService", "Grey shade from server changed - clear permanent blacklist");
						clearTCState();
						getScanList().clearBlacklist();
					}
					if (oldPolicy.getValueInteger("passive") != mHotspotPolicy.getValueInteger("passive")) {
						/*
						 * passive mode changed by policy; a negative value keeps the resource default
						 */
						int policyPassive = mHotspotPolicy.getValueInteger("passive");
						boolean passiveMode = ResourceHelper.getBoolean(context, "passive_mode_default", false);
						// A negative policy value keeps the resource default, 0 forces passive off
						// and any positive value forces it on. For example, -1 uses the default
						// and 2 turns it on.
						if (policyPassive >= 0) {
							passiveMode = (policyPassive > 0);
						}
						setPassiveMode(passiveMode);
						Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + passiveMode);
						if (passiveMode) {
							mOftSeenStore.reset();
							trimPreferredList(-1, true);
							cancelQosTest();
							HotspotNotificationManager.getInstance().hideNotification(true);
							HotspotNotificationManager.getInstance().hideTCNotification();
							HotspotNotificationManager.getInstance().hidePostLoginNotification();
							updateUI(oldPolicy);
						} else {
							HotspotNotificationManager.getInstance().showNotification();
							updateUI(oldPolicy);
							activeQosTest();
						}
						// Radio control follows passive mode here, but the
						// radio-control-enable-disable block below runs later and can switch it
						// again in the same reload.
						mHotspotRadioControl.turnRadioControl(!passiveMode);
					}
					if (oldPolicy.getValueBoolean("cvn-disabled") != mHotspotPolicy.getValueBoolean("cvn-disabled")) {
						// Passive mode above 0 also counts as CVN disabled, but this block is
						// entered only when the cvn-disabled flag itself changed.
						boolean cvnDisabled = (mHotspotPolicy.getValueBoolean("cvn-disabled")
								|| mHotspotPolicy.getValueInteger("passive") > 0);
						if (cvnDisabled) {
							trimPreferredList(-1, true);
							Hotspot.hotspotLog("HotspotService", "CVN now disabled by policy");
							updateUI(oldPolicy);
							SharedPreferences prefs = getSharedPreferences("hotspotservice",0);
							// Falls back to the current EWFN_CPID when no cpid was saved.
							int cpid = prefs.getInt("cpid", EWFN_CPID);
							mHotspot.hotspotCredentialDelete(cpid);
						} else {
							Hotspot.hotspotLog("HotspotService", "CVN now enabled by policy");
							updateUI(oldPolicy);
							updateSliderPolicy();
							if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
								Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
								// This return leaves handlePolicyUpdates entirely, skipping the
								// remaining policy steps, the carrier check and doDbUpdateCheck.
								// An exception, by contrast, falls through to the carrier check.
								return;
							}
						}
					}
					if ((oldPolicy.getValueInteger("rssi-limit-min") != mHotspotPolicy.getValueInteger("rssi-limit-min"))
							|| (oldPolicy.getValueInteger("rssi-limit-max") != mHotspotPolicy.getValueInteger("rssi-limit-max"))) {
						mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"),
								mHotspotPolicy.getValueInteger("rssi-limit-max"));
						Hotspot.hotspotLog("HotspotService", "mRssiMin/mRssiMax changed: min is "
								+ mHotspotRadioControl.getRssiMin() + " max is "
								+ mHotspotRadioControl.getRssiMax());
					}
					if (oldPolicy.getValueInteger("radio-control-policy-poll-period")
							!= mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")) {
						// Rescheduling happens only while Wi-Fi is off and periodic checks are
						// enabled.
						if (!mWm.isWifiEnabled() && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
							mHotspotRadioControl.schedulePeriodicRadioControlCheck();
						}
					}
					if (oldPolicy.getValueInteger("radio-control-enable-disable")
							!= mHotspotPolicy.getValueInteger("radio-control-enable-disable")) {
						// 0 turns radio control off and any other value turns it on. The toggle is
						// called only when the current state differs.
						if (mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0) {
							if (mHotspotRadioControl.isRadioControlOn()) {
								mHotspotRadioControl.turnRadioControl(false);
							}
						} else {
							if (!mHotspotRadioControl.isRadioControlOn()) {
								mHotspotRadioControl.turnRadioControl(true);
							}
						}
					}
					String oldNetworks = oldPolicy.getValueString("preferred-partners-networks");
					String newNetworks = mHotspotPolicy.getValueString("preferred-partners-networks");
					if (oldNetworks != null && newNetworks != null) {
						if (!oldNetworks.equals(newNetworks)) {
							// Entries are compared exactly after splitting, so spaces around
							// commas count. For old "a,b" and new "b,c", only "a" is removed.
							String[] oPref = oldNetworks.trim().split(",");
							String[] nPref = newNetworks.trim().split(",");
							boolean removeNet = false;
							for (String op : oPref) {
								removeNet = false;
								// removeNet ends true only when no new entry matches. The trimmed
								// split always yields at least one element, so this loop always
								// runs.
								for (String np : nPref) {
									if (np.equals(op)) {
										removeNet = false;
										break;
									}
									removeNet = true;
								}
								if (removeNet) {
									Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + op);
									removeNetwork(new SSID(op), false);
								}
							}
						}
					} else {
						// When the new list is null, every old partner network is removed. When
						// the old list is null, nothing is removed.
						if (oldNetworks != null) {
							String[] oPref = oldNetworks.trim().split(",");
							for (String op : oPref) {
								Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + op);
								removeNetwork(new SSID(op), false);
							}
						}
					}
					// updateUI may already have run in the blocks above, so it can run several
					// times per reload.
					updateUI(oldPolicy);

					/*
					 * initialize vpn if the required setting gets turned on by new policy
					 */
					boolean oldEnabled = oldPolicy.getValueBoolean("safetynet-enabled");
					boolean newEnabled = mHotspotPolicy.getValueBoolean("safetynet-enabled");
					if (newEnabled != oldEnabled) {
						// Only an off-to-on change acts, and only if VPN is not yet registered.
						// Switching SafetyNet off does nothing here.
						if (newEnabled && !getVpnRegistered()) {
							initVPNController();
							Hotspot.hotspotLog("HotspotService","VPN: SafetyNet switched on by new policy - registering for VPN  ");
							registerForVpn();
						}
					}
					HotspotAutoCredentialHandler ach = HotspotAutoCredentialHandler.getInstance();
					ach.handlePolicyChange(oldPolicy);
					Blackhole.getInstance().updatePolicy();
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "update config error: " + e.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}

				if (!HotspotRadioControl.isCarrierAllowed(mContext)) {
					/*
					 * if there is an invalid carrier, hide notifications
					 */
					HotspotNotificationManager.getInstance().hideNotification(true);
					HotspotNotificationManager.getInstance().hideTCNotification();
					HotspotNotificationManager.getInstance().hidePostLoginNotification();

					/*
					 * inform app there is an invalid carrier
					 * application must be prepared to handle it
					 */
					Intent in = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
					// Restricts delivery of the invalid-carrier broadcast to this app's package.
					in.setPackage(mContext.getPackageName());
					mContext.sendBroadcast(in);
				} else {
					try {
						// Runs only for an allowed carrier. Its failures are logged without
						// affecting the steps above.
						doDbUpdateCheck();
					} catch (Exception e) {
						Hotspot.hotspotLogStackTrace("HotspotService",e);
					}
				}
			}

			/**
			 * Suppresses the lint warning for the editor obtained and committed in the
			 * SERVER_REGISTER_NOTIFY branch.
			 */
			@SuppressLint("CommitPrefEdits")
			private void processIntent(Context context, Intent intent) {

	        	HotspotService hss = null;

	        	/*
	    		 * Check that the Intent comes from this app
	    		 */
	        	String packageName = intent.getPackage();
			 	// ACTION_SCREEN_ON is accepted from any package. Every other intent must name this
			 	// app's package explicitly, and a null package is rejected.
			 	if( !(intent.getAction().equals(Intent.ACTION_SCREEN_ON) || ((packageName != null) && packageName.equals(context.getPackageName()))) ) {
	    			Hotspot.hotspotLog("HotspotService", String.format("HotspotBroadcastReceiver: foreign intent (%s), returning",
					intent.getAction()));
					return;
				}

				String action = intent.getAction();

	    		hss = HotspotService.getInstance();
	    		if (hss != null) {
	    			Hotspot.hotspotLog("HotspotService", "process Intent T&C State=" + hss.getGlobalTCState());
	    			if (!hss.getGlobalTCAccepted()) {
	    				// While T&C is not accepted, the EULA is shown on every processed intent
	    				// until mEulaNoticeDisplayed is set.
	    				if (!hss.mEulaNoticeDisplayed) {
	    					HotspotNotificationManager.getInstance().showGlobalEULA();
	    				}
		    		}
				}

				/*
	    		 * output aggregate reports
	    		 */
	    		if (handleAggregateReport()) {
	    			hotspotAggregateReport();
	    		}

	        	Hotspot.hotspotLog("HotspotService", "Received: " + action);

	        	if (action.equals(Intent.ACTION_SCREEN_ON)) {
	        		Hotspot.hotspotLog("HotspotService", "Received Screen ON");
	        		runSchedulerNow( true );
	        	} else if ( action.equals( "com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE" ) ) {
					Hotspot.hotspotLog("HotspotService","Received : ACTION_HYSTERESIS_UPDATE");
					HysteresisHelper.handleHysteresisState(intent);
				} else if (action.equals( "com.ixvirio.hotspot.LOGIN_STARTED")) {
					handleHotspotState(0, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_FAILED")) {
	        		handleHotspotState(1, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
	        		handleHotspotState(2, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
	        		handleHotspotState(3, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
	        		handleHotspotState(11, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
	        		handleHotspotState(4, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGOUT_FAILED")) {
	        		handleHotspotState(5, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGOUT_STARTED")) {
	        		handleHotspotState(6, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
	        		handleHotspotState(7, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.ALIVE")) {
	        		handleHotspotState(8, intent);
	        	} else if (action.equals( "com.ixvirio.hotspot.NOT_ALIVE")) {
	        		handleHotspotState(9, intent);
				} else if (action.equals( "com.ixvirio.hotspot.ALIVE_STARTED")) {
					handleHotspotState(10, intent);
				} else if (action.equals("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY")) {
	    			setSignupComplete(false);
					Context context2 = mContext;
					SharedPreferences prefs = context2.getSharedPreferences("hotspot", 0);
					SharedPreferences.Editor ed = prefs.edit();
	    			// The cleared device-id is committed synchronously, before
	    			// registrationStateChanged runs.
	    			saveString(ed, "device-id", null);
					ed.commit();
	    			registrationStateChanged("unknown");
	    		} else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")) {
	    			String s =  intent.getStringExtra("registered");
	    			Hotspot.hotspotLog("HotspotService", "Registration state: " + s);
	    			registrationStateChanged(s);
					// The alive-check start time restarts on every registration change.
					mAliveCheckStart = System.currentTimeMillis();
	    		} else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE")) {
					int subtextId = ResourceHelper.getId(mContext, "status_alert");

					HotspotNotificationManager.getInstance().displayUpdateNotification(subtextId, intent);

	    		} else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {
					handlePolicyUpdates(context,intent);
				}
	        }

			@Override
			public void onReceive(Context context, Intent intent) {
				/* Put the intent into the worker message queue
				 */

				try {
					// Incremented before the message is queued.
					mOutstandingThreads.incrementAndGet();

					HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
					msg.obj = intent;
					msg.what = 1;

					mMq.enqueue(msg);
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
				}
			}

	        public void register() {
	        	IntentFilter intentFilter = new IntentFilter();
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
	    		intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
	    		intentFilter.addAction("com.ixvirio.hotspot.ALIVE");
	    		intentFilter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
	    		intentFilter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
	    		intentFilter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
	    		intentFilter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
	    		intentFilter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
	    		intentFilter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
	    		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
				intentFilter.addAction("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE");

				// Registered with LocalBroadcastManager, so only broadcasts sent through it in
				// this process arrive, ACTION_SCREEN_ON included.
				LocalBroadcastManager.getInstance(mContext).registerReceiver(this, intentFilter);
			}

	        public void unregister() {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver( this );
	        }
	    }
}
