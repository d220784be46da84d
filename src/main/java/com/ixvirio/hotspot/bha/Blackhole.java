package com.ixvirio.hotspot.bha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;

/**
 * Black hole avoidance: runs while the policy's blackhole-avoidance is on, asks the user about a
 * network through BlackholeActivity and acts on the answer that the activity broadcasts locally
 * (resultFlags: 1 remember, 2 later, 4 forget the network).
 */
public class Blackhole {
	private static final String TAG = "Blackhole";
	public static final String NOTIFICATION_RESULT = "com.ixvirio.hotspot.bha.NOTIFICATION_RESULT";

	private static Blackhole sInstance = null;

	private final BlackholeContext mBlackholeContext = new BlackholeContext();
	private Context mContext = null;
	private HotspotPolicy mPolicy = null;
	private boolean mRunning = false;
	private String mSsid = null;

	private final BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onResult(intent.getIntExtra("resultFlags", 0));
		}
	};

	/** What the service reads of the running avoidance. */
	public static class BlackholeContext {
		private State mState = State.INACTIVE;

		public State getBlackholeState() {
			return mState;
		}
	}

	public static synchronized Blackhole getInstance() {
		if (sInstance == null) {
			sInstance = new Blackhole();
		}
		return sInstance;
	}

	public synchronized void init(Context context, HotspotPolicy policy) {
		mContext = context;
		mPolicy = policy;
		LocalBroadcastManager.getInstance(context).registerReceiver(mResultReceiver, new IntentFilter(NOTIFICATION_RESULT));
		updatePolicy();
	}

	public synchronized void destroy() {
		if (mContext != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mResultReceiver);
		}
		BlackholeActivity.clearBlackholeDialog();
		mRunning = false;
		mBlackholeContext.mState = State.INACTIVE;
	}

	/** Starts or stops the avoidance as the policy's blackhole-avoidance now says. */
	public synchronized void updatePolicy() {
		if (mPolicy == null) {
			return;
		}
		mRunning = mPolicy.getValueBoolean(HotspotPolicy.KEY_BLACK_HOLE_AVOIDANCE, false);
		Hotspot.hotspotLog(TAG, "black hole avoidance " + (mRunning ? "on" : "off"));
		if (!mRunning) {
			BlackholeActivity.clearBlackholeDialog();
			mBlackholeContext.mState = State.INACTIVE;
		} else if (mBlackholeContext.mState == State.INACTIVE) {
			mBlackholeContext.mState = State.IDLE;
		}
	}

	public synchronized boolean isBlackholeAvoidanceRunning() {
		return mRunning;
	}

	public BlackholeContext getContext() {
		return mBlackholeContext;
	}

	/** Asks the user about the given network (display SSID), unless a question is open already. */
	public synchronized void prompt(String ssid) {
		if (!mRunning || mBlackholeContext.mState != State.IDLE) {
			return;
		}
		mSsid = ssid;
		mBlackholeContext.mState = State.PROMPTING;
		BlackholeActivity.showBlackholeDialog(mContext, ssid);
	}

	private synchronized void onResult(int flags) {
		Hotspot.hotspotLog(TAG, "result " + flags + " for " + mSsid);
		if ((flags & 4) != 0 && mSsid != null) {
			// Forget: the network is blacklisted for good and left.
			Intent forget = new Intent(HotspotService.SERVICE_BLACKLIST_CURRENT);
			forget.setPackage(mContext.getPackageName());
			forget.putExtra("permanent", true);
			mContext.startService(forget);
		}
		mSsid = null;
		if (mRunning) {
			mBlackholeContext.mState = State.IDLE;
		}
	}
}
