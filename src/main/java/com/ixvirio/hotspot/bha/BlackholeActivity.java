/*
 * Shows a dialog for the Wi-Fi network named in the launching intent's "ssid" extra and reports
 * the user's answer as bit flags. showBlackholeDialog starts the activity, onCreate builds and
 * shows the dialog, and each exit (a button, the back key, pausing, leaving, or a failure to show)
 * goes through finishUp, which dismisses the dialog, broadcasts the flags locally and finishes.
 * The static thisActivity and mAlert let clearBlackholeDialog close the current instance from
 * elsewhere, and onDestroy clears them only when they still belong to this instance.
 */
package com.ixvirio.hotspot.bha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Handles Black Hole Avoidance dialog functionality
 * 
 * Displays BHA dialog and deals with user response (ignore / forget / remember options)
 * 
 * @see android.app.Activity
 */
public class BlackholeActivity extends Activity {
	private static final String TAG = BlackholeActivity.class.getCanonicalName();

	/**
	 * Static so that clearBlackholeDialog can dismiss it without a reference to the activity
	 * instance.
	 */
	private static AlertDialog mAlert = null;

	/**
	 * Bit 1 is set by the remember checkbox, bit 2 by the later button and bit 4 by the forget
	 * button; bits combine, so remember plus forget gives 5.
	 */
	private int mResultFlags = 0;
	private boolean mCheckBoxChecked = false;
	private SSID mCurrentSSID = null;

	public static Activity thisActivity = null;

	public static void clearBlackholeDialog() {
		// Closes the instance only if onCreate registered one and it is not already finishing;
		// this path skips finishUp, so no result broadcast is sent.
		if (thisActivity != null && !thisActivity.isFinishing()) {
			thisActivity.finish();
			if (mAlert != null) {
				mAlert.dismiss();
				Hotspot.hotspotLog(TAG, "clearBlackHoleDialog: dismissing alert ");
			}
		}
	}

	/**
	 * Callers check isFinishing() first, and finish() here makes it true, so through those callers
	 * the result is broadcast at most once per instance.
	 */
	private void finishUp() {
		if (mAlert != null) {
			mAlert.dismiss();
		}

		Intent intent = new Intent("com.ixvirio.hotspot.bha.NOTIFICATION_RESULT");
		intent.setPackage(getPackageName());
		intent.putExtra("resultFlags", mResultFlags);
		// Delivered only to receivers registered with LocalBroadcastManager in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		finish();
	}

	private void showBHMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = ResourceHelper.getString(this,
				"blackhole_title")
				+ "\n" + mCurrentSSID.toString();

		TextView titleView = new TextView(this);

		titleView.setText(title);
		titleView.setTextSize(20);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setPadding(10, 10, 5, 10);

		Bitmap b = ((BitmapDrawable) this.getResources().getDrawable(
				ResourceHelper.getId(this.getApplicationContext(),
						"easywifi"))).getBitmap();

		// Scales the icon to 80 percent, so a 100 by 100 bitmap becomes 80 by 80.
		int newHeight = (int) (b.getHeight() * 0.8);
		int newWidth = (int) (b.getWidth() * 0.8);
		BitmapDrawable d = new BitmapDrawable(getResources(),
				Bitmap.createScaledBitmap(b, newWidth, newHeight, true));

		titleView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		// Pads by the width lost to scaling plus 10; with 100 scaled to 80 that is 30, so the
		// title text starts where it would beside the full-size icon.
		titleView.setCompoundDrawablePadding(b.getWidth() + 10 - newWidth);

		builder.setCustomTitle(titleView);

		builder.setCancelable(true);

		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater
				.inflate(ResourceHelper.getId(HotspotService.getInstance(),
						"hotspot_black_hole_dialog"), null);
		builder.setView(dialogView);

		final int checkBoxId = ResourceHelper.getId(this.getApplicationContext(),
				"hotspot_blackHoleCheckBox");
		Hotspot.hotspotLog(TAG, Log.INFO, "hotspot_blackHoleCheckBox="
				+ checkBoxId);

		final CheckBox userChoice = (CheckBox) dialogView.findViewById(checkBoxId);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		double r = 1;
		if (metrics != null) {
			r = (double) metrics.density;
		}

		Hotspot.hotspotLog(TAG, Log.INFO, "scale=" + r);

		// Converts 17 density-independent units to pixels, rounding to nearest; at density 1.5
		// this gives 26.
		int w = (int) (r * 17 + 0.5);
		userChoice.setPadding(w + userChoice.getPaddingLeft(),
				userChoice.getPaddingTop(), userChoice.getPaddingRight(),
				userChoice.getPaddingBottom());

		mCheckBoxChecked = false;

		userChoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The assignment inside the condition stores the new checked state in the field
				// and tests it in one step.
				if (mCheckBoxChecked = userChoice.isChecked()) {
					mResultFlags |= 1;
				} else {
					// An unchecking click follows a checking click that set bit 1, so the XOR
					// clears it.
					mResultFlags ^= 1;
				}
				Hotspot.hotspotLog(TAG, String
						.format("User Tapped Remember Choice, Enabled = %b",
								mCheckBoxChecked));
			}
		});

		Button laterButton = (Button) dialogView.findViewById(ResourceHelper
				.getId(this.getApplicationContext(), "hotspot_buttonLater"));

		// Use black text on pre-Honeycomb devices
		if (Build.VERSION.SDK_INT < 11) {
			laterButton.setTextColor(Color.BLACK);
		}
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Hotspot.hotspotLog(TAG,
						"User option in black hole dialog - Ignore");
				mResultFlags |= 2;
				if (!isFinishing()) {
					finishUp();
				}
			}
		});

		Button forgetButton = (Button) dialogView.findViewById(ResourceHelper
				.getId(this.getApplicationContext(), "hotspot_buttonForgetHotspot"));

		// Use black text on pre-Honeycomb devices
		if (Build.VERSION.SDK_INT < 11) {
			forgetButton.setTextColor(Color.BLACK);
		}
		forgetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Hotspot
						.hotspotLog(TAG,
								"User option in black hole dialog - Forget Hotspot");
				mResultFlags |= 4;
				if (!isFinishing()) {
					finishUp();
				}
			}
		});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				// Back ends the dialog with whatever flags are set, possibly 0, and returning true
				// consumes the key.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (!isFinishing()) {
						finishUp();
					}
					result = true;
				}

				return result;
			}
		});

		try {
			mAlert = builder.create();
			mAlert.setCanceledOnTouchOutside(false);
			Hotspot.hotspotLog(TAG, String.format("Displaying BHA dialog"));
			mAlert.show();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception displaying dialog: "
					+ e.toString());
			if (!isFinishing()) {
				finishUp();
			}
		}
	}

	public static void showBlackholeDialog(Context context, String ssid) {
		Intent intent = new Intent(context, BlackholeActivity.class);
		// NEW_TASK is needed because the context may not be an activity; the task is cleared and
		// kept out of recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("ssid", ssid);
		context.startActivity(intent);
	}

	private void showNotification() {
		if (mCurrentSSID != null) {
			Intent intent = new Intent(
					"com.ixvirio.hotspot.bha.service.DoBlackholeNotify");
			intent.setPackage(getPackageName());

			intent.putExtra("displayed", false);
			intent.putExtra("ssid", mCurrentSSID.getString());
			startService(intent);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		mCurrentSSID = new SSID(intent.getStringExtra("ssid"));
		if (mCurrentSSID != null) {
			Hotspot.hotspotLog(TAG, "onCreate - mCurrentSSID = "
					+ mCurrentSSID.toString());
			showBHMessage();
			// Registered only after the dialog is built, so clearBlackholeDialog sees an instance
			// with its alert in place.
			thisActivity = this;
		} else {
			Hotspot.hotspotLog(TAG, "WARNING: no SSID passed to BHA dialogue ");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen counts as an answer and broadcasts the flags collected so far.
		if (!isFinishing()) {
			finishUp();
		}
	}

	@Override
	public void onUserLeaveHint() {
		if (!isFinishing()) {
			finishUp();
		}
	}

	@Override
	public void onDestroy() {
		// An older instance destroyed after a newer one registered must not clear the newer
		// instance's references.
		if (thisActivity == this) {
			thisActivity = null;
			mAlert = null;
		}
		super.onDestroy();
	}
}
