/*
 * Shows a Wi-Fi calling suggestion as an Activity that hosts one AlertDialog. StatusReceiver
 * reacts to the hotspot status broadcast. An app-requested connection prompts straight away. Any
 * other connection first reads the cell service state and GSM signal strength and passes them to
 * the checked trigger, which prompts when the device is out of service, the signal is known and
 * weak, or it is roaming. Every path ends in triggerEnableWifiCalling, which stays silent once the
 * user has opted out, or while the static alert shows a dialog is already up. onCreate sets alert,
 * and onPause and onDestroy clear it.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

	/**
	 * ****************************************************************************
	 * Handle WiFi Calling (X-Radio) dialog
	 */
	public class WiFiCalling extends Activity {

		private static final String TAG = WiFiCalling.class.getSimpleName();
		private static final String SETTINGS_PROMPT_DISABLED = "wifi-calling-prompt-disabled";
		/**
		 * Static, so the static triggers can see it: non-null means a dialog is on screen, which
		 * stops a second WiFiCalling activity from being started.
		 */
		private static AlertDialog alert = null;
		/**
		 * Static so the button listener can read the checkbox of the dialog that onCreate built
		 * last.
		 */
		private static CheckBox checkbox = null;

		/**
		 * Check if WiFi calling prompt is disabled.
		 * @param context
		 * @return true if disabled, false if not.
		 */
		public static boolean isWifiCallingPromptDisabled(Context context) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			// Defaults to false, so the prompt keeps appearing until the user ticks "do not
			// remind" and dismisses.
			boolean result = sharedPreferences.getBoolean(SETTINGS_PROMPT_DISABLED, false);
			return result;
		}

		/**
		 * Set preference to disable WiFi calling prompt
		 * @param context
		 */
		public static void setWifiCallingPromptDisabled(Context context) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(SETTINGS_PROMPT_DISABLED, true);
			// commit() writes the setting out synchronously
			editor.commit();
		}

		/**
		 * Trigger WiFi calling dialog based on a service state and signal strength change.
		 * @param context
		 * @param serviceState value pulled from ServiceState.getState()
		 * @param signalStrength signal strength value, -1 or 99 if unknown
		 */
		public static void triggerCheckedEnableWifiCalling(Context context, int serviceState, int signalStrength) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling");

			// criteria:
			// 1. Service Unavailable
			// 2. Known and Weak Signal Strength
			// 3. Roaming State (if detectable)
			HotspotPolicy hotspotPolicy = new HotspotPolicy(context);

			// Service Unavailable condition
			boolean serviceTest = false;
			// Only STATE_OUT_OF_SERVICE passes; any other state, such as emergency-only or powered
			// off, fails this test.
			if (serviceState != ServiceState.STATE_OUT_OF_SERVICE) {
				Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: SERVICE_STATE == STATE_OUT_OF_SERVICE criterion not met");
			}
			else {
				serviceTest = true;
			}

			// Known and weak signal strength
			boolean signalTest = false;
			// The unknown markers are excluded first, because 99 would otherwise be compared as a
			// number. The comparison is strict: with a policy threshold of 8, strength 5 passes, 8
			// fails, and 99 is skipped.
			if ((signalStrength != -1) && (signalStrength != 99)
					&& (signalStrength < hotspotPolicy.getValueInteger("radio-control-signal-strength-threshold"))) {
				signalTest = true;
			}
			else {
				Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Signal strength threshold criterion not met");
			}

			// Roaming state check
			boolean roamingState = false;
			try {
				// This TelephonyManager is the package's own wrapper, not android.telephony's.
				// When it throws either checked exception, the device is treated as not roaming.
				TelephonyManager telephonyManager = new TelephonyManager(context);
				if (telephonyManager.isNetworkRoaming()) {
					roamingState = true;
				}
				else {
					Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Roaming criterion not met");
				}
			}
			catch (ClassNotFoundException e) {
				Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: No Telephony");
			}
			catch (TelephonyManager.RoamingStateUnknownException e) {
				Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: Roaming state unknown");
			}

			// Check for criteria
			if ((serviceTest == false) && (signalTest == false) && (roamingState == false)) {
				Hotspot.hotspotLog(TAG, "X-Radio triggerCheckedEnableWifiCalling: none of the criteria met");
			}
			else {
				triggerEnableWifiCalling(context);
			}
		}

		/**
		 * HotspotService's status broadcast after a Wi-Fi login carries "doWiFiCallingSequence":
		 * a connection an app asked for ("external") prompts at once, any other when the cell
		 * service or signal calls for Wi-Fi calling.
		 */
		public static class StatusReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!intent.getBooleanExtra("doWiFiCallingSequence", false)) {
					return;
				}
				if (intent.getBooleanExtra("external", false)) {
					triggerUnCheckedEnableWifiCalling(context);
					return;
				}
				// These defaults make the service and signal tests fail when telephony cannot be
				// read, so only the roaming check can then trigger a prompt.
				int serviceState = ServiceState.STATE_IN_SERVICE;
				int signalStrength = 99;
				// A RuntimeException, including a SecurityException when phone-state permission is
				// missing, falls back to the defaults above.
				try {
					android.telephony.TelephonyManager tm =
							(android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					ServiceState ss = tm.getServiceState();
					if (ss != null) {
						serviceState = ss.getState();
					}
					SignalStrength signal = tm.getSignalStrength();
					if (signal != null) {
						// getGsmSignalStrength reports 0 to 31, or 99 when the strength is
						// unknown, which the checked trigger treats as not weak.
						signalStrength = signal.getGsmSignalStrength();
					}
				} catch (RuntimeException e) {
					Hotspot.hotspotLog(TAG, "X-Radio WiFi calling check: no telephony state: " + e);
				}
				triggerCheckedEnableWifiCalling(context, serviceState, signalStrength);
			}
		}

		/**
		 * Unchecked trigger key initiates this function
		 * @param context
		 */
		public static void triggerUnCheckedEnableWifiCalling(Context context) {
			triggerEnableWifiCalling(context);
		}

		/**
		 * Open enable WiFi calling dialog unless it's disabled or already displayed.
		 * @param context
		 */
		private static void triggerEnableWifiCalling(Context context) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling");

			// The opt-out is checked before the alert test, so a disabled prompt never starts the
			// activity.
			if (isWifiCallingPromptDisabled(context) == true) {
				Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling: prompt disabled, return");
			}
			else if (alert == null) {
				Intent intent = new Intent(context, WiFiCalling.class);
				// NEW_TASK is required because the context may come from a receiver rather than an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			else {
				Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifiCalling: dialog already up, aborting");
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(ResourceHelper.getId(this, "easywifi"));

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(ResourceHelper.getId(this, "wifi_calling_dialog"), null);
			checkbox = (CheckBox) layout.findViewById(ResourceHelper.getId(this, "wifi_calling_do_not_remind_checkbox"));
			// Pre-ticked, so pressing Dismiss opts the user out unless they untick the box.
			checkbox.setChecked(true);
			builder.setView(layout);

			builder.setPositiveButton(this.getResources().getString(ResourceHelper.getId(this, "dismiss")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Only the positive button records the opt-out; pressing Back finishes
							// without saving anything.
							if (checkbox.isChecked() == true) {
								Hotspot.hotspotLog(TAG, "X-Radio Disabled wifi calling prompt");
								setWifiCallingPromptDisabled(WiFiCalling.this);
							}
							Hotspot.hotspotLog(TAG, "X-Radio Hit ok on the WiFi calling dialog");
							WiFiCalling.this.finish();
						}
					});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Hotspot.hotspotLog(TAG, "X-Radio Hit Back on the WiFi calling dialog");
					WiFiCalling.this.finish();
				}
			});

			// Assigning alert here marks the dialog as showing for later triggers.
			alert = builder.create();
			alert.show();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clearing alert lets a later trigger start the activity again.
			alert = null;
		}

		@Override
		public void onPause() {
			super.onPause();
			Hotspot.hotspotLog(TAG, "User left the WiFi calling dialog");
			// Leaving the screen closes the prompt instead of leaving it behind in the background;
			// the dialog is dismissed and alert is cleared so the next trigger can show a new one.
			if (this.isFinishing() == false) {
				finish();
			}
			if (alert != null) {
				alert.dismiss();
			}
			alert = null;
		}
	}
