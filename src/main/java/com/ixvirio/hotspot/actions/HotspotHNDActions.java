package com.ixvirio.hotspot.actions;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;
import com.ixvirio.hotspot.service.HND;
import com.ixvirio.hotspot.service.HotspotHNDReport;
import com.ixvirio.hotspot.service.HotspotNotificationManager;
import com.ixvirio.hotspot.service.HotspotOftSeenStore;
import com.ixvirio.hotspot.service.HotspotOftSeenStore.OftSeenHotspot;
import com.ixvirio.hotspot.service.HotspotService;

import java.util.List;

/**
 * The user's answers in the home network detection dialogs (HNDDialog): each one is counted for
 * the HND report and moves the offered network on in the oft-seen store, and the open offer is
 * closed (notification gone, next offer spaced from now).
 */
public final class HotspotHNDActions {
	private static final String TAG = "HotspotHNDActions";
	/** HND's store states that an answer moves a network to. */
	private static final int STATE_MONITORING = 2;
	private static final int STATE_IGNORING = 3;

	private static HotspotHNDActions mInstance = new HotspotHNDActions();
	private Context mContext = null;
	private HotspotHNDResponses mResponse = null;

	private HotspotHNDActions() {
	}

	public static HotspotHNDActions getInstance() {
		if (mInstance == null) {
			mInstance = new HotspotHNDActions();
		}
		return mInstance;
	}

	/** Called once the dialog is up: answers can close it from now on. */
	public void doStart(Context context, HotspotHNDResponses response) {
		mContext = context;
		mResponse = response;
	}

	public void doStop() {
		mResponse = null;
	}

	/** The offer was withdrawn by the service (HND): the dialog goes. */
	public void doClear() {
		closeDialog();
	}

	public void doAccept(SSID ssid, String bssid) {
		count("notification-yes");
	}

	public void doIgnore(SSID ssid, String bssid) {
		count("notification-no");
		setState(ssid, bssid, STATE_IGNORING);
		finishUp(true, true, ssid, bssid);
	}

	public void doLater(SSID ssid, String bssid) {
		count("notification-later");
		finishUp(true, true, ssid, bssid);
	}

	public void doCancel(SSID ssid, String bssid) {
		finishUp(true, true, ssid, bssid);
	}

	public void doBackOnPassword(SSID ssid, String bssid) {
		finishUp(true, true, ssid, bssid);
	}

	public void doBackOnInitial(SSID ssid, String bssid) {
		finishUp(true, true, ssid, bssid);
	}

	/** The network was added: HND watches it from now on and the report counts its connections. */
	public void doSetupComplete(SSID ssid, String bssid) {
		setState(ssid, bssid, STATE_MONITORING);
		HotspotHNDReport.setHndSsid(context(), ssid.getString());
		finishUp(true, true, ssid, bssid);
	}

	/**
	 * Ends the offer: with clearPending the pending notice is cleared and its time recorded (so the
	 * next offer keeps its spacing) and the notification hidden; with closeActivity the dialogs and
	 * the activity are closed.
	 */
	public void finishUp(boolean clearPending, boolean closeActivity, SSID ssid, String bssid) {
		HotspotOftSeenStore store = store();
		if (clearPending && store != null && store.isNotificationPending()) {
			store.setNotificationPending(null, null, false);
			store.setLastSentIntent(ssid.toString(), bssid, System.currentTimeMillis());
			HotspotNotificationManager.getInstance().hideHNDNotification();
		}
		if (closeActivity) {
			closeDialog();
		}
	}

	/**
	 * 2 for a WPA network, 1 for WEP, 0 for an open one, as the current scan shows it; null when
	 * the network is not in the scan.
	 */
	public Integer getSecurityLevel(SSID ssid, String bssid) {
		ScanResult r = scanResult(ssid, bssid);
		if (r == null || r.capabilities == null) {
			return null;
		}
		if (r.capabilities.contains("WPA") || r.capabilities.contains("PSK") || r.capabilities.contains("SAE")) {
			return 2;
		}
		return r.capabilities.contains("WEP") ? 1 : 0;
	}

	/** Adds the network with the password to the configured networks and connects to it. */
	public boolean addNetwork(SSID ssid, String bssid, String password) {
		WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		Integer level = getSecurityLevel(ssid, bssid);
		WifiConfiguration wc = new WifiConfiguration();
		wc.SSID = "\"" + ssid.toString() + "\"";
		if ((level != null && level == 0) || (level == null && (password == null || password.isEmpty()))) {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (level != null && level == 1) {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.wepKeys[0] = "\"" + password + "\"";
			wc.wepTxKeyIndex = 0;
		} else {
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.preSharedKey = "\"" + password + "\"";
		}
		int id = wm.addNetwork(wc);
		Hotspot.hotspotLog(TAG, "addNetwork " + ssid + " id " + id);
		if (id < 0) {
			return false;
		}
		wm.enableNetwork(id, true);
		return true;
	}

	private ScanResult scanResult(SSID ssid, String bssid) {
		WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> results = wm.getScanResults();
		if (results == null) {
			return null;
		}
		ScanResult found = null;
		for (ScanResult r : results) {
			if (ssid.toString().equals(r.SSID)) {
				if (bssid != null && bssid.equalsIgnoreCase(r.BSSID)) {
					return r;
				}
				found = r;
			}
		}
		return found;
	}

	private void setState(SSID ssid, String bssid, int state) {
		HotspotOftSeenStore store = store();
		if (store == null) {
			return;
		}
		for (OftSeenHotspot h : store.getNonLearning()) {
			if (ssid.toString().equals(h.ssid) && (bssid == null || bssid.equals(h.bssid))) {
				h.setState(state);
			}
		}
	}

	private void count(String counter) {
		HotspotHNDReport.incCounter(context(), counter);
	}

	private void closeDialog() {
		HotspotHNDResponses response = mResponse;
		if (response != null) {
			response.closeAllDialogs();
			response.finishActivity();
		}
	}

	private Context context() {
		return mContext != null ? mContext : HotspotService.getInstance();
	}

	private static HotspotOftSeenStore store() {
		return HotspotService.getInstance() == null ? null : HND.getInstance().getStore();
	}
}
