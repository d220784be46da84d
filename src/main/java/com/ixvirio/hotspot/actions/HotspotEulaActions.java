package com.ixvirio.hotspot.actions;

import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.hotspot.service.HotspotService;

/**
 * The user's answer to the global licence agreement: stored where the service reads it
 * ("global-tc-accepted" in its settings: 1 accepted, -1 declined) and announced to the service
 * with EulaScreenState, which hides or shows the agreement notice.
 */
public final class HotspotEulaActions {
	private static final String TAG = "HotspotEulaActions";

	private static HotspotEulaActions mInstance = new HotspotEulaActions();
	private Context mContext = null;
	private HotspotEulaResponses mResponse = null;

	private HotspotEulaActions() {
	}

	public static HotspotEulaActions getInstance() {
		if (mInstance == null) {
			mInstance = new HotspotEulaActions();
		}
		return mInstance;
	}

	public void doStart(Context context, HotspotEulaResponses response) {
		mContext = context;
		mResponse = response;
	}

	public boolean doAcceptTerms() {
		return answer(HotspotService.GLOBAL_TC_ACCEPTED);
	}

	public boolean doDeclineTerms() {
		return answer(HotspotService.GLOBAL_TC_DECLINED);
	}

	private boolean answer(int state) {
		// Without doStart the running service's context stores the answer; with neither there is
		// nowhere to store it.
		Context context = mContext != null ? mContext : HotspotService.getInstance();
		if (context == null) {
			Hotspot.hotspotLog(TAG, "EULA answer ignored - have you called doStart");
			return false;
		}
		Hotspot.hotspotLog(TAG, "EULA answer " + state);
		context.getSharedPreferences(HotspotService.SETTINGS_BUNDLE, Context.MODE_PRIVATE).edit()
				.putInt(HotspotService.SETTINGS_GLOBAL_TC_ACCEPTED, state).commit();
		Intent i = new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE);
		i.setPackage(context.getPackageName());
		i.putExtra("displayed", true);
		context.startService(i);
		if (mResponse != null) {
			mResponse.finishActivity();
		}
		return true;
	}
}
