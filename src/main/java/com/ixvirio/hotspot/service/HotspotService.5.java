package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

	private static Context mContext = null;
	private static int mCurrentStatus = -1;

	private HotspotSessionReporter mSessionReporter;
	private Hotspot mHotspot = null;
	private HotspotRadioControl mHotspotRadioControl = null;
	private Handler mHandler = null;
	private VpnControllerPwf mVpnControllerPwf = null;
	public boolean mDoQoSCheckAtLoginComplete = false;
	private WiFiManager mWm = null;
	private boolean mDisconnectOccurred = false;
	private HotspotStatistics mHotspotStatistics = null;
	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HotspotQoE mHotspotQoE = null;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private HotspotOftSeenStore mOftSeenStore = null;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mTCSsid = null;
	private String mTCBssid = null;

	private long mAliveCheckStart = 0;

	public boolean mDoingPeriodicAliveCheck = false;
	private boolean mDoingPassiveModeReport = false;
	private boolean mLoginRunning = false;
	private Timer mAliveCheckTimer = null;
	private Thread mAliveCheckThread = null;
	private HotspotAnalytics mAnalytics = null;
	private HotspotPolicy mHotspotPolicy = null;

	private HashMap<String, String> mAliveCheckHeaders = null;

	private void handleHotspotState(int state, Intent intent)
	{
		try {
			// Every state report cancels the connection timer first, including those ignored below
			// because auto-connect is off.
			cancelConnectionTimer();

			String ssidStr = intent.getStringExtra("ssid");
			String bssid = intent.getStringExtra("bssid");

			HotspotNotificationManager hotspotNotificationManager = HotspotNotificationManager.getInstance();

			SSID ssid = null;
			String ssidLog = "null";
			// An SSID object exists only when both extras are present. Otherwise ssid stays null
			// and ssidLog is the text "null".
			if (ssidStr != null && bssid != null) {
				ssid = new SSID(ssidStr);
				try {
					// If the security lookup fails, the network is treated as not secure.
					ssid.setSecurity(isSecure(ssidStr, bssid));
				} catch (Exception e) {
					ssid.setSecurity(false);
				}
				ssidLog = ssid.toString();
			}
	
			Hotspot.hotspotLog("HotspotService", "handleHotspotState: ssid=" + ssidStr + "; bssid=" + bssid);

			/*
			 * If the curator is disabled, ignore all state changes
			 */
			if (autoConnectEnabled() == false) {
				Hotspot.hotspotLog("HotspotService", "handleHotspotState: " + 
						"curator is disabled ignoring: " +
						"ssid=" + ssidLog + "; bssid=" + bssid + "; state=" + state);
				return;
			}

			int statusCode, statusIcon;
			String notifyMsg;
			long qosTime = -1;

			ScanList mScanList = getScanList();

			switch (state) {
			case 0: // login started
				setLoggedInToWifi(false);
				if (isEvalModeEnabled())
					EvalModeManager.processHotspotAction("LOGIN_STARTED", ssid, mContext);
				setCurrentNetwork(ssidStr, bssid);
				statusCode = 0;
				statusIcon = ResourceHelper.getId(mContext, "status_anim_updating");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_logging_in");
				// The notification and QoS score reset are skipped for permanently blacklisted
				// networks, periodic checks and passive mode.
				if (ssid != null && !isInPermanentBlacklist(ssid)
						&& !mDoingPeriodicAliveCheck && passiveMode() == false) {
					postServiceNotification(notifyMsg, statusIcon, 0);
					mHotspotQoE.resetQosScore();
				}
				// A new login attempt starts with no recorded disconnect. The failure paths below
				// use this flag to decide on blacklisting and notifications.
				mDisconnectOccurred = false;
				break;

			case 1: // login failed
				setLoggedInToWifi(false);
				if (isEvalModeEnabled())
					EvalModeManager.processHotspotAction("LOGIN_FAILED", ssid, mContext);
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					reportPortalConnected(true);
				}
				boolean needsSixtyPlusCentralLogs = false;
				int sixtyPlusCentralLogPolicy = mHotspotPolicy.getValueInteger("upload-logs-server-mode",
						0);
				// Policy value 1 or 2 requires a log upload. Any other value, including the
				// default 0, clears the requirement.
				if (sixtyPlusCentralLogPolicy == 1 ||
						sixtyPlusCentralLogPolicy == 2) {
					needsSixtyPlusCentralLogs = true;
				}

				Hotspot.setRequireUploadLogToServer(mContext, needsSixtyPlusCentralLogs);

				if (ssid != null) {
					mHotspotStatistics.addFailedNetwork(ssid, bssid, 1);
				}
				mLoginRunning = false;

				mDoQoSCheckAtLoginComplete = false;
				
				statusCode = 3;

				if (mDisconnectOccurred == false) {
					String ssidMsg = ssid != null ?
							ssidLog :
							ResourceHelper.getString(mContext, "wifi_login_failed_suffix_no_ssid");
							notifyMsg = String.format(ResourceHelper.getString(mContext, "wifi_login_failed"), ssidMsg);
					statusIcon = ResourceHelper.getId(mContext, "status_broken_target");
					postServiceNotification(notifyMsg, statusIcon, 1);
				}
				

				boolean managed = false;

				/*
				 * Check to see if the network failed at logging in is a
				 * CVN.  If a CVN is detected there should be a periodic
				 * login timer already outstanding, otherwise schedule a
				 * new one.
				 */
				if (ssid != null) {
					try {
						ScanEntry scanEnt = mScanList.entry(ssid, bssid);
						if (scanEnt != null) {
							managed = scanEnt.isManaged();
						} else {
							managed = isInProfileDb(ssidStr, bssid);
						}
					} catch (SecurityUnknownException e) {
						Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssidLog);
					} 
				}
				// A managed network that is not in passive mode keeps at most one periodic login
				// outstanding. Every other case schedules one.
				if (managed == true &&
						passiveMode() == false) {
					// Cancel periodic login as we only want one outstanding
					// at a time for a CVN
					Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login");
					cancelPeriodicLogin();
				} else {
					Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
					schedulePeriodicLogin();
				}

				Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + 
						mDisconnectOccurred + " bypassBlacklist " + bypassBlacklist());

				// Blacklisting happens only when no disconnect was seen during the attempt, or
				// when the current network's config is disabled.
				if (mDisconnectOccurred == false || isConfigDisabled(mCurrentSsid, false) == true) {
					boolean blacklisted = intent.getBooleanExtra("blacklisted", false);
					if (blacklisted) {
						// A network already on the permanent blacklist is not disabled again.
						if (!isInPermanentBlacklist(ssidStr,bssid))
	     	    				_disableNetwork(ssidStr, bssid, false);
					} else if (bypassBlacklist() == false) {
						if (managed == true || isCarrierPreferred(ssidStr)) {
							Hotspot.hotspotLog("HotspotService",
									"Adding to blacklist as disconnect occured (LOGIN FAILED)");
							addToBlacklist(ssidStr, bssid);
						}
					}

					// Periodic login failed on this network, record a switch to mobile
					if (mDoingPeriodicAliveCheck == true) {
						mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_MOBILE,
								SwitchReporter.Reason.LOGIN_FAILURE);
					}
				}
				setBypassBlacklist(false);
				mHotspotQoE.resetQos();
				// A failure that follows a logged-in status ends the hotspot session and reports
				// the session end.
				if (mCurrentStatus == 1)
				{
					mHotspot.hotspotDisconnect(false);
					mSessionReporter.sessionEnded();
				}
				// Returning here skips setCurrentStatus and the status broadcast, so the previous
				// status 7 or 6 stays in place. The periodic flag is cleared here because the
				// clear near the end of the method is not reached.
				if (mCurrentStatus == 7 || mCurrentStatus == 6)
				{
					mDoingPeriodicAliveCheck = false;
					return;
				}
				break;

			case 7:
				setLoggedInToWifi(false);
				statusCode = 5;
				statusIcon = ResourceHelper.getId(mContext, "status_anim_updating");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_logged_out");
				postServiceNotification(notifyMsg + " " + ssidLog, statusIcon, 1);
				break;

			case 11: // terms and conditions need to be accepted
				setLoggedInToWifi(false);
			    if (isEvalModeEnabled())
			          EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT", ssid, mContext);
			    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    reportPortalConnected(true);
                }
			    Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
			    statusCode = 3;
			    mLoginRunning = false;
			    
			    /* Blacklist the T&C network until signup is complete */
			    if (!isSignupComplete(mContext)) {
				Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
				addToBlacklist(ssidStr, bssid);
			    }
			    else {
				Bundle extra = new Bundle();
				extra.putString("ssid", ssidStr);
				extra.putString("bssid", bssid);

				/* Ensure a notification using toast as well as the tray */
				final HotspotService hp = this;

				// The toast is shown through mHandler rather than on the calling thread.
				mHandler.post(new Runnable() {
					public void run() {
						try {
							String selectedMessage = hp.selectMessage("old_wifi_available_check_notice", "wifi_available_check_notice");
							Toast.makeText(mContext, selectedMessage, Toast.LENGTH_LONG).show();
							
						} catch (Throwable t) {
							Hotspot.hotspotLogStackTrace("HotspotService", t);
						}
					}
				});
				String tcDNSMessage = _getTC(ssidLog, bssid);
				if (tcDNSMessage != null) {
				    // The DNS text is split on the \001 control character. The first token is the
				    // message and the optional second token is the URL. Empty text makes nextToken
				    // throw, and then the bundle keeps only ssid and bssid.
				    StringTokenizer tok = new StringTokenizer(tcDNSMessage, "\001");
				    try {
					String msg = tok.nextToken();
					String url = null;
					if (tok.hasMoreTokens()) {
					    url = tok.nextToken();
					}
					if (msg != null) {
					    extra.putString("msg", msg);
					}
					if (url != null) {
					    extra.putString("url", url);
					}
				    }
				    catch (NoSuchElementException e) {
					Hotspot.hotspotLog("HotspotService", "invalid message from DNS: " + tcDNSMessage);
				    }
				    catch (Exception ex) {
					Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + tcDNSMessage + " => " + ex.toString());
				    }				
				}
				setTCNetwork(ssidStr, bssid, extra, 0);

				Hotspot.hotspotLog("HotspotService", "Calling postServiceNotification with bundle " + extra);

				statusIcon = ResourceHelper.getId(mContext, "terms_icon");
				String hotspotTcNotification = selectMessage("old_hotspot_tc_notification", "hotspot_tc_notification");
				hotspotNotificationManager.displayTCNotification(hotspotTcNotification, ssid.toString(), statusIcon, extra);

				// A T&C network that is not blacklisted is disabled. Otherwise the service reports
				// that no network is connected and clears the current network.
				if (isInBlacklist(ssid) == false) {
					_disableNetwork(ssidStr, bssid, true);
				}
				else {
					notifyMsg = ResourceHelper.getString(mContext, "wifi_not_connected");
					statusIcon = ResourceHelper.getId(mContext, "status_offline");
					postServiceNotification(notifyMsg, statusIcon, 0);
					setCurrentNetwork(null,null);
				}

			    }

			    break;

			case 6: // logged out
				setLoggedInToWifi(false);
				statusCode = 4;
				statusIcon = ResourceHelper.getId(mContext, "status_anim_updating");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_logged_out");
				postServiceNotification(notifyMsg + " " + ssidLog, statusIcon, 1);
				setCurrentNetwork(null, null);
				mHotspotQoE.resetQos();
				break;

			case 4: // login successful
				if (isEvalModeEnabled())
					EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL",ssid, mContext);
				/*
				 * If still connected, mark the network as a portal
				 */
				if (CoreUtils.isWifiConnected(mContext, null)) {
					if (ssid != null)
						mScanList.setPortal(ssid, bssid);
				}
				
				/* fallthrough */
			case 3: // logged in, no login required
				setLoggedInToWifi(true);
				if (isEvalModeEnabled() && state == 3)
					EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED",ssid, mContext);
				try {
					HotspotAutoCredentialHandler hotspotAutoCredentialHandler = HotspotAutoCredentialHandler.getInstance();
					hotspotAutoCredentialHandler.handleNetworkUp();
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}
				mLoginRunning = false;

				mAliveCheckHeaders = null;
				HotspotHttp.clearAliveCheckHeaders();
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					reportPortalConnected(true);
				}	

				// Login may succeed after wifi has already dropped. In that case periodic work
				// stops and a stale current network is cleared.
				if (CoreUtils.isWifiConnected(mContext, null) == false) {
				    Hotspot.hotspotLog("HotspotService", "No longer connected - ignoring");
				    Hotspot.hotspotLog("HotspotService", "LOGIN: Canceling periodic login (wifi not connected)");
				    cancelPeriodicLogin();
				    passiveQosTest();
				    mDoingPeriodicAliveCheck = false;
				    if (mCurrentSsid != null || mCurrentBssid != null) {
					Hotspot.hotspotLog("HotspotService", "Missed a disconnect: current SSID/BSSID still set to: " + 
						   CoreUtils.unhexString(mCurrentSsid) + "/" + mCurrentBssid);
					setCurrentNetwork(null,null);
				    }

				    // As with the login-failed path, a status of 7 or 6 is kept and no broadcast
				    // is sent. The finally block still runs.
				    if (mCurrentStatus == 7 || mCurrentStatus == 6)
					return;
				    statusCode = 6;
				    break;
				}

				mHotspot.hotspotSaveState();

				setCurrentNetwork(ssidStr, bssid);

				ScanEntry scanEnt = mScanList.entry(ssid, bssid);
				
				if (ssid != null) {
				    mScanList.setLastConnect(ssid, bssid);
				    Hotspot.hotspotLog("HotspotService", "getting network entry - Login required ssid not null - from scanlist");
				    if (scanEnt == null) {
				    Hotspot.hotspotLog("HotspotService", "Connected to a network that is not in scan list?");
				    	mHotspotStatistics.addLoginNetwork(ssid, false);
				    } else {
				    	mHotspotStatistics.addLoginNetwork(ssid, scanEnt.isManaged());
				    }
				}

				// Statistics are reset and periodic login is scheduled only for a fresh login.
				// Bypass, periodic checks and passive mode all skip this.
				if (bypassBlacklist() == false &&
						mDoingPeriodicAliveCheck == false &&
						passiveMode() == false) {
					mHotspotQoE.resetQosReportTime();
					mHotspotQoE.resetWiFiStats();
					if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
						// Increase the connection count if using xRadio
						SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// The connection count goes up by one per counted login, for example 4
						// becomes 5. commit writes it before the method continues.
						int connections = prefs.getInt("wifi-connection-count", 0);
						editor.putInt("wifi-connection-count", ++connections);
						editor.commit();
					}
					Hotspot.hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
					schedulePeriodicLogin();
				} else {
					Hotspot.hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
				}

				// Once any login succeeds, the remembered T&C network is removed from the
				// blacklist and the T&C record is cleared.
				if (mTCSsid != null && mTCBssid != null) {
				    Hotspot.hotspotLog("HotspotService", "Removing " + mTCSsid + "/" + mTCBssid + " from blacklist");
				    deleteFromBlacklist(mTCSsid, mTCBssid);
				}
				setTCNetwork(null, null, null, 0);

				if (mDoingPeriodicAliveCheck == false) {
					// The GPS task runs only for logins that did not come from a periodic alive
					// check.
					HotspotLoginGPSTask hlgt = new HotspotLoginGPSTask(bssid, this); 
					hlgt.executeWithThread();
				}

				hotspotNotificationManager.hideTCNotification();

				statusCode = 1;

				if (!cvnDisabled()) {
					handleConnectionHistoryConnectionStateChange(null);
				}

				if (passiveMode() == false) {
					String wifiLoggedIn;
					int loginIcon;
					String ssidTemp;

					wifiLoggedIn = ResourceHelper.getString(mContext, "wifi_logged_in");
					
					if (scanEnt != null && scanEnt.isManaged()) {
						// CVN
						ssidTemp = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
						loginIcon = ResourceHelper.getId(mContext, "status_full_moon");
					} else {
						// Non-CVN
						if (ssidLog == null || ssidLog.isEmpty()) {
							ssidLog = ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
						}
						ssidTemp = ssidLog;
						loginIcon = ResourceHelper.getId(mContext, "status_online");
					}
					postServiceNotification(String.format(wifiLoggedIn, ssidTemp), loginIcon, 2);
				}
				if (ssid != null) {
					deleteFromBlacklist(ssid, bssid);

					/*
					 * Refresh the venue message after login
					 */
					VenueMessage.refreshPostLoginMessage(ssid, bssid, true);

					// send analytics wifi connected ssid message

					HashMap<String,String> map = new HashMap<String,String>();
					map.put("ssid", ssidStr);

					try {
						mAnalytics.sendEvent("wifi connected", map);
					}
					catch (NullPointerException npe) {
					    Hotspot.hotspotLogStackTrace("HotspotService", npe);
					}
				}
				// An exception from analytics is logged so the rest of the login handling still
				// runs.
				try {
					mAnalytics.eventsSent();
					mAliveCheckHeaders = null;
					HotspotHttp.clearAliveCheckHeaders();
				} catch (NullPointerException npe) {
				    Hotspot.hotspotLogStackTrace("HotspotService", npe);
				}
				// For a registered VPN, allowed networks connect and any other network disconnects
				// the VPN.
				if (isVpnPolicyEnabled() && mVpnControllerPwf != null) {
					if (getVpnRegistered() == true) {
						// Only connect to VPN for allowed networks
						if (isVpnNetworkAllowed(new SSID(ssidStr), bssid) == true) {
							Hotspot.hotspotLog("HotspotService", "Vpn: calling vpnInitialiseAndConnect() for network " + 
									CoreUtils.unhexString(ssidStr));
							mVpnControllerPwf.vpnInitialiseAndConnect();
						} else {
							mVpnControllerPwf.vpnDisconnect();
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "Vpn: WARNING: Attemting to connect to VPN without being registered");
					}
				}
				// An existing database gets a profile update. Otherwise the database is created.
				if (HotspotDB.databaseFileExists(this) == true) {
					setProfileUpdate();
				} else {
					HotspotDB.setupDatabase(this);					
				}
				break;

			case 5: // logout failed
				statusCode = 3;
				statusIcon = ResourceHelper.getId(mContext, "status_online");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_logout_failed");
				postServiceNotification(notifyMsg + " " + ssidLog, statusIcon, 2);
				break;

			case 9: // alive test failed
				setLoggedInToWifi(false);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					reportPortalConnected(true);
				}

				mAliveCheckThread = null;

				// The alive-check timer holds its own count in mOutstandingThreads. It is
				// cancelled, decremented and nulled together, so states 8 and 9 never decrement
				// twice for the same timer.
				if (mAliveCheckTimer != null) {
					mAliveCheckTimer.cancel();
					mOutstandingThreads.decrementAndGet();
					mAliveCheckTimer= null;
				}
				if (mDisconnectOccurred == false &&
						CoreUtils.isWifiConnected(mContext, null) &&
						bypassBlacklist() == false) {
					addToBlacklist(ssidStr, bssid);
					Hotspot.hotspotLog("HotspotService",
							"Adding to blacklist as disconnect occured (TEST_FAILED)");
				}

				if( mDoingPassiveModeReport == false )
					statusCode = 3;
				else
					statusCode = 3;
				break;

			case 8: // alive test succeeded

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					reportPortalConnected(true);
				}

				mAliveCheckThread = null;
				mAliveCheckHeaders = null;
				HotspotHttp.clearAliveCheckHeaders();

				if (mAliveCheckTimer != null) {
					mAliveCheckTimer.cancel();
					mOutstandingThreads.decrementAndGet();
					mAliveCheckTimer = null;
				}

				WifiInfo connInfo = mWm.getConnectionInfo();
				if (CoreUtils.isWifiConnected(mContext, connInfo)) {
				   statusCode = 1;
				   // Latency runs from the start of the alive check. For example, a start at 1000
				   // ms and now at 1250 ms gives 250. It is only set here, so "alivelatency" is
				   // broadcast only after a successful alive test while wifi is connected.
				   qosTime = System.currentTimeMillis() - mAliveCheckStart;
				} else {
				   statusCode = 7;
				}

				// A network that passes the alive test is taken off the blacklist, keyed by the
				// SSID from the live connection info.
				if (isCurrentConnectionBlacklisted() == true) {
					Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
					deleteFromBlacklist(new SSID(connInfo), null);
				}

				if (ssidStr != null &&
						statusCode == 1 &&
						getGlobalTCAccepted() &&
						passiveMode() == false &&
						mHotspot.hotspotEasywifiNetworkIsEnabled() ) {

					if (autoConnectEnabled()) {
						// Assigned again for the same reason: the declaration belongs to an
						// earlier case, so its value is not definitely assigned here.
						managed = false;

						if (ssid != null) {
							try {
								scanEnt = mScanList.entry(ssid, bssid);
								if (scanEnt != null) {
									managed = scanEnt.isManaged();
								} else {
									managed = isInProfileDb(ssidStr, bssid);
								}
							} catch (SecurityUnknownException e) {
								Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssidLog);
							} 
						}

						String wifiLoggedIn = ResourceHelper.getString(mContext, "wifi_logged_in");
						String ssidTemp;
						int loginIcon;

						if (managed == true) {
							// CVN
							ssidTemp = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
							loginIcon = ResourceHelper.getId(mContext, "status_full_moon");
						} else {
							// Non-CVN
							if (ssidLog == null || ssidLog.isEmpty()) {
								ssidLog = ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
							}
							ssidTemp = ssidLog;
							loginIcon = ResourceHelper.getId(mContext, "status_online");
						}
						postServiceNotification(String.format(wifiLoggedIn, ssidTemp), loginIcon, 2);
					}
				}
				try {
						mAnalytics.eventsSent();
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService" ,6 ,"Reflection failed for analytics ");
				}
				break;

			case 2: // no account
				setLoggedInToWifi(false);

				if (isEvalModeEnabled())
					EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT",ssid, mContext);

				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
					reportPortalConnected(true);
				}

				// Check whether logs must be uploaded to the server
				needsSixtyPlusCentralLogs = false;
				sixtyPlusCentralLogPolicy = mHotspotPolicy.getValueInteger("upload-logs-server-mode",
						0);
				if (sixtyPlusCentralLogPolicy == 1 ||
						sixtyPlusCentralLogPolicy == 2) {
					needsSixtyPlusCentralLogs = true;
				}

				Hotspot.setRequireUploadLogToServer(mContext, needsSixtyPlusCentralLogs);

				if (ssid != null) {
					mHotspotStatistics.addFailedNetwork(ssid, bssid, 2);
				}
				mLoginRunning = false;

				mDoQoSCheckAtLoginComplete = false;

				statusCode = 2;

				// These switch-scoped locals were declared in the login-failed case. Java requires
				// them to be assigned again when control jumps straight to this case.
				scanEnt = null;
				managed = false;

				if (ssid != null) {
					try {
						scanEnt = mScanList.entry(ssid, bssid);
						if (scanEnt != null) {
							managed = scanEnt.isManaged();
						} else {
							managed = isInProfileDb(ssidStr, bssid);
						}
					} catch (SecurityUnknownException e) {
						Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssidLog);
					} 
				}

				if (mDisconnectOccurred == false) {
					if (managed == true &&
							passiveMode() == false) {
						// Cancel periodic login as we only want one outstanding
						// at a time for a CVN
						Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Canceling periodic login");
						cancelPeriodicLogin();
					} else {
						Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Scheduling periodic login");
						schedulePeriodicLogin();
					}
				}

				statusIcon = ResourceHelper.getId(mContext, "status_broken_target");
				notifyMsg = ResourceHelper.getString(mContext, "wifi_no_account");
				postServiceNotification(String.format(notifyMsg, ssidLog), statusIcon, 1);

				// A no-account result blacklists the network unless bypass is set. Bypass is then
				// cleared for the next attempt.
				if (bypassBlacklist() == false) {
					Hotspot.hotspotLog("HotspotService", "Black listing because login no account");
					addToBlacklist(ssidStr, bssid);
				}

				setBypassBlacklist(false);
				setCurrentNetwork(null, null);
				mHotspotQoE.resetQos();
				if (mCurrentStatus == 1) {
					mHotspot.hotspotDisconnect(false);
					mSessionReporter.sessionEnded();
				}
				break;
			case 10:
				statusCode = 8;
				break;
			default:
				setLoggedInToWifi(false);
				statusCode = -1;
				break;
			}

			Intent broadcast = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			// The flag is read after the switch, so changes made in the switch are included.
			broadcast.putExtra("periodic", mDoingPeriodicAliveCheck);

			if (statusCode == 1) {
				mOftSeenStore.setLastConnected(ssidStr, bssid);
				if (mHotspotRadioControl.isRadioControlScreenLockingEnabled()) {
					if (mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");
						mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
					}
				}
				// This is read before the counter is reset to -1, so the "external" extra reflects
				// whether an external trigger sequence was running.
				boolean externallyTriggered = mHotspotRadioControl.remainingExternalTriggerScans() != -1;
				if (externallyTriggered) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");
					mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
					if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
						HotspotRadioControl.setExternalTriggerNeedsScanningResponse(
								false);
						HotspotRadioControl.
							setExternalTriggerNeedsConnectingResponse(false);
					}
				}
				if (mDoingPeriodicAliveCheck == false) {
					broadcast.putExtra("doWiFiCallingSequence", true);
					broadcast.putExtra("external", externallyTriggered);
				}

				// Only cancel a power timeout if using timeouts when power plugged/unplugged
				if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
					if (mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");
						mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
					}
				}
				if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Cancelling timeout scan sequence");
					mHotspotRadioControl.cancelRadioControlScans();
				}
			}

			/* The alive test has completed */
			if (state == 9 || 
					state == 8) {
				mDoingPassiveModeReport = false;
			}

			// The status is stored before the broadcast, so receivers and getters agree.
			setCurrentStatus(statusCode);

			// This is recomputed from the current network, which the switch may have just set or
			// cleared. It is not taken from the per-case lookups.
			boolean managed = false;

			if (mCurrentSsid != null && mCurrentBssid != null) {
				try {
					ScanEntry scanEnt = mScanList.entry(new SSID(mCurrentSsid, mCurrentBssid));
					if (scanEnt != null) {
						managed = scanEnt.isManaged();
					} else {
						managed = isInProfileDb(mCurrentSsid, mCurrentBssid);
					}
				} catch (SecurityUnknownException e) {}
			}


			// Active QoS starts only for a login to a managed network that was not reached through
			// a periodic alive check.
			if (!mDoingPeriodicAliveCheck) {
				if ( managed == true && 
						(state == 3 || state == 4) ){
					Hotspot.hotspotLog("HotspotService", "scheduling periodic (active) QoS");
					activeQosTest();
				}
			}


			broadcast.putExtra("status", statusCode);
			broadcast.putExtra("manualconnect", manualConnect());
			broadcast.putExtra("passive", passiveMode());
			if (mCurrentSsid != null) {
				broadcast.putExtra("ssid", mCurrentSsid);
			}
			if (mCurrentBssid != null) {
				broadcast.putExtra("bssid", mCurrentBssid);
			}

			// The "cvn" extra is sent only for the two logged-in states.
			if (mCurrentSsid != null && mCurrentBssid != null && (
					state == 3 || state == 4)) {
				broadcast.putExtra("cvn", managed);
			}

			if (qosTime > -1) {
				broadcast.putExtra("alivelatency", qosTime);
			}

			if (statusCode == 1) {
				mOftSeenStore.setLastConnected(ssidStr, bssid);
			}

			// A sticky broadcast keeps the latest status available to receivers that register
			// later.
			mContext.sendStickyBroadcast(broadcast);
			Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + broadcast);
			
			// The periodic flag is cleared only after the broadcast, so the "periodic" extra
			// describes the check that produced this state.
			if(  state == 4 ||
					state == 3     ||
					state == 11 || state == 1) {
				mDoingPeriodicAliveCheck = false;
			}

			verifyProfileDb();
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in handleHotspotState: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
			// If a non-start state fails partway, a status still at 0 is reset to -1, so it does
			// not look like a login is running.
			if (state != 0 && mCurrentStatus == 0)
					setCurrentStatus(-1);
		} finally {
			try
			{
				// Every state except 0, 6 and 10 gives back one count on mOutstandingThreads. This
				// also happens after the early returns and after an exception, so whoever delivers
				// those states must have added one count first.
				if (state != 0 && state != 6 && state != 10) {
					mOutstandingThreads.decrementAndGet();
					checkServiceThread();
					signalWaitObject();
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace("HotspotService", e);
			}
		}
	}
}
