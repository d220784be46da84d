package com.ixvirio.hotspot.actions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotTCResponses;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;
import com.ixvirio.hotspot.service.HotspotNotificationManager;

public final class HotspotTCActions {
	private static final String TAG = "HotspotTCActions";
	/**
	 * Created eagerly and shared by every caller. doStart overwrites all per-session fields, so
	 * only one T&C session is tracked at a time.
	 */
	private static HotspotTCActions mInstance = new HotspotTCActions();
	private EasyWiFiManager mEasyWiFi = null;
	Context mContext = null;
	HotspotTCResponses mResponse;

	private String mSsid = null;
	private String mBssid = null;

	/*
	 * Create a new instance by calling the constructor
	 */
	private HotspotTCActions() {
	}

	/*
	 * Send a intent to the service side to connect to the given SSID.
	 */
	private void connectTo(String ssid, String bssid) {
		Hotspot.hotspotLog(TAG, "Connecting to " + ssid);
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.ConnectTo");
		// Restricting the intent to this app's package keeps it from reaching another app's
		// service.
		i.setPackage(mContext.getPackageName());
		i.putExtra("ssid", ssid);
		i.putExtra("bssid", bssid);
		i.putExtra("blacklist", false);
		mContext.startService(i);
	}

	/*
	 * Get the instance of HotspotTCActions
	 */
	public static HotspotTCActions getInstance() {
		if (mInstance == null) {
			mInstance = new HotspotTCActions();
		}
		return mInstance;
	}

	/*
	 * Called when the user accept the Terms and Conditions page.
	 */
	public boolean doAccept() {
		Hotspot.hotspotLog(TAG, "TC acceptance in progress");
		boolean result = true;

		// mContext and mEasyWiFi are only set by doStart, so a null here means doStart has not
		// run. In that case the activity is not finished.
		if (mContext == null) {
			Hotspot.hotspotLog(TAG,
					"TC acceptance failed - have you called doStart");
			return false;
		}

		if (mEasyWiFi.acceptTC(mSsid, mBssid)) {
			Hotspot.hotspotLog(TAG,
					"TC acceptance success - trigger a new login");

			/*
			 * Send a hint to start the login
			 */
			Intent login = new Intent("com.ixvirio.hotspot.HotspotService.Login");
			login.setPackage(mContext.getPackageName());
			mContext.startService(login);
		} else {
			Hotspot.hotspotLog(TAG, "TC acceptance failure");
		}

		// The activity is finished whether acceptance succeeded or not. The method returns false
		// only when doStart was never called.
		mResponse.onFinishActivity();
		return result;
	}

	/*
	 * Called when the user decline the Terms and Condition page.
	 */
	public boolean doDecline() {
		boolean result = true;

		if (mContext == null) {
			return false;
		}

		Intent declineIntent = new Intent(
				"com.ixvirio.hotspot.HotspotService.DisableNetwork");
		declineIntent.setPackage(mContext.getPackageName());
		declineIntent.putExtra("ssid", mSsid);
		declineIntent.putExtra("bssid", mBssid);
		mContext.startService(declineIntent);
		mResponse.onFinishActivity();
		return result;
	}

	/*
	 * Called when the TC is first started.
	 */
	public void doStart(Context context, HotspotTCResponses response,
			String ssid, String bssid) {
		mSsid = ssid;
		mBssid = bssid;
		mContext = context;
		mResponse = response;
		// onCreateContinued runs only once the service connection is reported, never directly from
		// doStart.
		mEasyWiFi = new EasyWiFiManager(context, new EasyWiFiManagerCallbacks() {
			@Override
			public void serviceConnected() {
				onCreateContinued();
			}

			@Override
			public void serviceDisconnected() {
			}
		});
	}

	public void doStop() {
		if (mEasyWiFi != null) {
			mEasyWiFi.close();
		}
	}

	public void onCreateContinued() {
		Object obj = mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a notification service the connect step is skipped, but onConnect is still
		// posted below.
		if (obj != null) {
			NotificationManager nm = (NotificationManager) obj;
			nm.cancel(HotspotNotificationManager.ID_TC);

			// Only connect to the TCd hotspot if it isn't the current network
			try {
				obj = mContext.getSystemService(Context.WIFI_SERVICE);
				if (obj != null) {
					WifiManager wm = (WifiManager) obj;
					SSID connectedSsid = new SSID(wm.getConnectionInfo());

					// The comparison ignores case, so a network that differs only in case counts
					// as already connected.
					if (!connectedSsid.getString().equalsIgnoreCase(mSsid)) {
						connectTo(mSsid, mBssid);
					}
				}
			} catch (Exception e) {
				// Any failure while reading the current network falls back to requesting the
				// connection anyway.
				connectTo(mSsid, mBssid);
			}
		}

		// The service callback may arrive off the main thread, so onConnect is posted to the main
		// looper.
		Handler mHandler = new Handler(Looper.getMainLooper());
		// Notify the response on the UI thread
		mHandler.post(new Runnable() { 
		    @Override
		    public void run() { 
		    	 Log.d("UI thread", "I am the UI thread");
		         mResponse.onConnect();
		    }
		});
	}
}
