package stubserver.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.ixsavo.api.ApiService;
import com.ixsavo.api.StatusCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the separate VPN app whose bound service VpnControllerPwf drives through
 * com.ixsavo.api.ApiService (that app cannot be had). It keeps accounts, auth tokens and
 * registered devices in memory and answers each call with a StatusCallback update, posted to the
 * main looper as a remote service would answer later: auth (type 3) checks user and password and
 * issues a token; register (2) records the device for a valid token; init (1) succeeds for a
 * registered device; start (0) connects an initialised device; stop ends the VPN.
 * Not in the app's manifest: a test binds it (Robolectric) and adds accounts with addAccount.
 */
public class VpnStandInService extends Service {
	static final int VPN = 0, INIT = 1, REG = 2, AUTH = 3;

	private static final Map<String, String> sAccounts = new HashMap<String, String>();

	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final Set<String> mDevices = new HashSet<String>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private StatusCallback mCallback;
	private String mInitialisedDevice;

	public static synchronized void addAccount(String user, String password) {
		sAccounts.put(user, password);
	}

	private static synchronized boolean accountMatches(String user, String password) {
		return password != null && password.equals(sAccounts.get(user));
	}

	private static String device(String user, String mac) {
		return user + "|" + mac;
	}

	private void update(final int type, final String state, final String message, final String token) {
		final StatusCallback cb = mCallback;
		if (cb == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				b.putInt("UM_KEY_UPDATE_TYPE", type);
				b.putString("UM_KEY_UPDATE_STATE", state);
				b.putString("UM_KEY_UPDATE_MESSAGE", message);
				b.putString("UM_KEY_UPDATE_CODE", message == null ? null : String.valueOf(type));
				b.putString("UM_KEY_UPDATE_AUTH_TOKEN", token);
				try {
					cb.onReceivedUpdate(b);
				} catch (RemoteException e) {
					mCallback = null;
				}
			}
		});
	}

	private final ApiService.ApiServiceStub mBinder = new ApiService.ApiServiceStub() {
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public Intent getIntent() {
			// The user has allowed the VPN on this device: nothing to prepare.
			return null;
		}

		@Override
		public void registerCallback(StatusCallback callback) {
			mCallback = callback;
		}

		@Override
		public void unregisterCallback(StatusCallback callback) {
			mCallback = null;
		}

		@Override
		public void setCredentials(String clientToken, String user, String password) {
			if (accountMatches(user, password)) {
				String token = UUID.randomUUID().toString();
				mTokens.put(token, user);
				update(AUTH, "SUCCESS", null, token);
			} else {
				update(AUTH, "FAILED", "bad user name or password", null);
			}
		}

		@Override
		public void setDeviceInfo(String clientToken, String user, String authToken, String mac, String model) {
			if (user != null && user.equals(mTokens.get(authToken))) {
				mDevices.add(device(user, mac));
				update(REG, "SUCCESS", null, null);
			} else {
				update(REG, "FAILED", "not authenticated", null);
			}
		}

		@Override
		public void setNetworkInfo(String clientToken, String user, String authToken, String mac) {
			if (user != null && user.equals(mTokens.get(authToken)) && mDevices.contains(device(user, mac))) {
				mInitialisedDevice = device(user, mac);
				update(INIT, "SUCCESS", null, null);
			} else {
				update(INIT, "FAILED", "device not registered", null);
			}
		}

		@Override
		public void start() {
			if (mInitialisedDevice != null) {
				update(VPN, "SUCCESS", null, null);
			} else {
				update(VPN, "FAILED", "not initialised", null);
			}
		}

		@Override
		public void stop() {
			update(VPN, "STATE_NOT_INITIALIZED", null, null);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
