package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Holds the VPN app's permission screen for VpnControllerPwf, which has no activity of its own:
 * starts the prepare intent the VPN service gives (none once the user has allowed the VPN) for the
 * request code in the extra "requestCode", and on a granted START_VPN starts the VPN.
 */
public class VpnPermissionContainerActivity extends Activity {
	private static final String TAG = VpnPermissionContainerActivity.class.getSimpleName();

	private VpnControllerPwf controller() {
		HotspotService service = HotspotService.getInstance();
		return service == null ? null : service.getVpnPwfController();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int requestCode = getIntent().getIntExtra("requestCode", 0);
		VpnControllerPwf controller = controller();
		Intent prepare = null;
		try {
			if (controller != null) {
				prepare = controller.pwfPrepareVPNService();
			}
		} catch (RemoteException e) {
			Hotspot.hotspotLog(TAG, "VPN: prepare failed: " + e);
			finish();
			return;
		}
		if (prepare != null) {
			startActivityForResult(prepare, requestCode);
		} else {
			onActivityResult(requestCode, RESULT_OK, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		VpnControllerPwf controller = controller();
		if (requestCode == VpnControllerPwf.START_VPN && resultCode == RESULT_OK && controller != null) {
			controller.startVpn();
		} else {
			Hotspot.hotspotLog(TAG, "VPN: not started, request " + requestCode + " result " + resultCode);
		}
		finish();
	}
}
