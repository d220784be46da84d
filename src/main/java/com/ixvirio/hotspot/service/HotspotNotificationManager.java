/*
 * Posts and cancels the service's notifications through the platform NotificationManager, on a
 * low-importance channel created at first use. Every notification is first described as intent
 * extras by describe (or taken from a caller's intent), then turned into a Notification by
 * HotspotNotificationData in notify, which also sets the channel on Android 8 and later. The
 * status notification is the only one with state: setNotificationInfo keeps its text, icon and
 * duration in fields and in preferences, showNotification posts it and, for duration 1, arranges
 * its removal on the main-thread handler. getInstance needs a running HotspotService for its
 * context the first time it is called.
 */
package com.ixvirio.hotspot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * The service's notifications, over the platform NotificationManager. Each notification is
 * described by the extras of an intent and built by HotspotNotificationData.
 *
 * The status notification (postNotification) is remembered, so it can be shown again
 * (showNotification) and restored after a restart (restoreNotificationInfo). Its duration is
 * 0 = ongoing, 1 = removed after SHORT_DURATION_MS, 2 = stays until the user clears it.
 */
public class HotspotNotificationManager {
	private static final String TAG = "HotspotNotificationManager";
	/**
	 * Each notification kind has a fixed id, so posting one again replaces the one already shown.
	 */
	public static final int ID_STATUS = 101;
	public static final int ID_TC = 102;
	public static final int ID_GLOBAL_EULA = 103;
	public static final int ID_POST_LOGIN = 104;
	public static final int ID_HND = 105;
	public static final int ID_UPDATE = 106;
	public static final int ID_USAGE_SUMMARY = 107;
	public static final int ID_VPN = 108;
	static final long SHORT_DURATION_MS = 10000;
	static final String CHANNEL_ID = "hotspot";
	private static final String PREFS = "hotspotservice";
	private static final String PREF_MSG = "notification-msg";
	private static final String PREF_ICON = "notification-icon";
	private static final String PREF_DURATION = "notification-duration";

	private static HotspotNotificationManager sInstance = null;

	private final Context mContext;
	private final NotificationManager mManager;
	/**
	 * Runs the delayed cancels on the main thread; each is tagged with its notification id so it
	 * can be withdrawn.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mMsg;
	private int mIcon;
	private int mDuration;

	public static synchronized HotspotNotificationManager getInstance() {
		if (sInstance == null) {
			sInstance = new HotspotNotificationManager(HotspotService.getInstance().getContext());
		}
		return sInstance;
	}

	private HotspotNotificationManager(Context context) {
		mContext = context;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26; creating one that already exists again does not add a
		// second.
		if (Build.VERSION.SDK_INT >= 26) {
			mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					ResourceHelper.getString(context, "app_name", "Wi-Fi"), NotificationManager.IMPORTANCE_LOW));
		}
	}

	/** Notifications are on unless the policy's notifications-enabled says otherwise. */
	public boolean notificationsEnabled() {
		HotspotPolicy policy = HotspotService.getInstance().getHotspotPolicy();
		// With no policy loaded yet, notifications stay on.
		return policy == null || policy.getValueBoolean(HotspotPolicy.KEY_NOTIFICATIONS_ENABLED, true);
	}

	/** Remembers (and persists) the status notification without showing it; null forgets it. */
	public synchronized void setNotificationInfo(String msg, int icon, int duration) {
		mMsg = msg;
		mIcon = icon;
		mDuration = duration;
		// Putting a null message removes the key, so after a forget restoreNotificationInfo finds
		// nothing to show.
		mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_MSG, msg)
				.putInt(PREF_ICON, icon).putInt(PREF_DURATION, duration).commit();
	}

	/** Takes back the persisted status notification and shows it. */
	public synchronized void restoreNotificationInfo() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mMsg = prefs.getString(PREF_MSG, null);
		mIcon = prefs.getInt(PREF_ICON, 0);
		mDuration = prefs.getInt(PREF_DURATION, 0);
		// Does nothing when no message was stored or notifications are off.
		showNotification();
	}

	public synchronized void postNotification(String msg, int icon, int duration) {
		setNotificationInfo(msg, icon, duration);
		showNotification();
	}

	/** Shows the remembered status notification (when there is one and notifications are on). */
	public synchronized void showNotification() {
		// Checked on every show, so turning notifications off in the policy stops later shows
		// without forgetting the message.
		if (mMsg == null || !notificationsEnabled()) {
			return;
		}
		Intent data = describe(ID_STATUS, mIcon, appName(), mMsg, launchIntent(null));
		data.putExtra("onGoing", mDuration == 0);
		notify(data);
		// Drops a pending timed cancel from an earlier show; otherwise a status re-posted with
		// duration 0 would still vanish when the old timer fired.
		mHandler.removeCallbacksAndMessages(Integer.valueOf(ID_STATUS));
		if (mDuration == 1) {
			// Example: postNotification("Connected", icon, 1) shows the notification and cancels
			// it 10000 ms later, unless another show comes first.
			cancelNotificationAfterTimeout(ID_STATUS, (int) SHORT_DURATION_MS);
		}
	}

	/** Hides the status notification; with forget it is not shown again by showNotification(). */
	public synchronized void hideNotification(boolean forget) {
		mManager.cancel(ID_STATUS);
		if (forget) {
			setNotificationInfo(null, 0, 0);
		}
	}

	public void hideNotification(int id) {
		mManager.cancel(id);
	}

	public void cancelNotificationAfterTimeout(final int id, int millis) {
		mHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				mManager.cancel(id);
			}
		}, Integer.valueOf(id), SystemClock.uptimeMillis() + millis);
	}

	/** The terms and conditions of a network; tapping opens the app with the bundle as extras. */
	public void displayTCNotification(String msg, String ssid, int icon, Bundle extras) {
		// Extras in the tap intent use a separate request code in launchIntent, so they do not
		// overwrite the plain launch intent.
		Intent data = describe(ID_TC, icon, appName(), msg + " " + ssid, launchIntent(extras));
		data.putExtra("autoCancel", true);
		notify(data);
	}

	public void hideTCNotification() {
		mManager.cancel(ID_TC);
	}

	public void hidePostLoginNotification() {
		mManager.cancel(ID_POST_LOGIN);
	}

	/**
	 * Offers an often-seen network: tapping sends tap, clearing sends deleting.
	 */
	public void displayHNDNotification(String title, String msg, int icon, PendingIntent tap, PendingIntent deleting) {
		Intent data = describe(ID_HND, icon, title, msg, tap);
		data.putExtra("autoCancel", true);
		data.putExtra("deletingIntent", deleting);
		notify(data);
	}

	public void hideHNDNotification() {
		mManager.cancel(ID_HND);
	}

	/** Asks the user to read and accept the licence agreement. */
	public void showGlobalEULA() {
		HotspotService service = HotspotService.getInstance();
		Intent data = describe(ID_GLOBAL_EULA, ResourceHelper.getId(mContext, "terms_icon"), appName(),
				ResourceHelper.getString(mContext, "global_tc_notify_text"), launchIntent(null));
		// Stays ongoing unless the eula_notification_clearable resource is true; a missing value
		// keeps it ongoing.
		data.putExtra("onGoing", !Boolean.TRUE.equals(ResourceHelper.getBoolean(mContext, "eula_notification_clearable")));
		notify(data);
		service.setEulaNoticeDisplayed(true);
		// Recorded both in the service and in preferences, which keep it across restarts.
		mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("eula-notice-displayed", true).commit();
	}

	public void hideGlobalTCNotification() {
		mManager.cancel(ID_GLOBAL_EULA);
	}

	/** True while the agreement is not accepted and its notice is not in the shade (e.g. cleared). */
	public boolean eulaNotifyNeeded() {
		// Before API 23 isShowing is always false, so the notice counts as needed for as long as
		// the agreement is not accepted.
		return !HotspotService.getInstance().getGlobalTCAccepted() && !isShowing(ID_GLOBAL_EULA);
	}

	private boolean isShowing(int id) {
		if (Build.VERSION.SDK_INT >= 23) {
			for (StatusBarNotification n : mManager.getActiveNotifications()) {
				if (n.getId() == id) {
					return true;
				}
			}
		}
		return false;
	}

	/** A software update notice described by the intent's extras (see HotspotNotificationData). */
	public void displayUpdateNotification(int icon, Intent intent) {
		// A copy, so the defaults filled in below do not change the caller's intent.
		Intent data = new Intent(intent);
		if (!data.hasExtra("notificationId")) {
			data.putExtra("notificationId", ID_UPDATE);
		}
		// -1 stands for no icon given; only then is the default icon used.
		if (data.getIntExtra("icon", -1) == -1) {
			data.putExtra("icon", icon);
		}
		if (!data.hasExtra("pendingIntent")) {
			data.putExtra("pendingIntent", launchIntent(null));
		}
		notify(data);
	}

	public void displayVPNProgressNotification(String msg) {
		notify(describe(ID_VPN, 0, appName(), msg, launchIntent(null)));
	}

	public void sendUsageSummaryDailyUpdateNotification(HotspotSessionReporter reporter) {
		sendUsageSummary(reporter, HotspotSessionReporter.DAILY, "Today");
	}

	public void sendUsageSummaryWeeklyUpdateNotification(HotspotSessionReporter reporter) {
		sendUsageSummary(reporter, HotspotSessionReporter.WEEKLY, "This week");
	}

	public void sendUsageSummaryMonthlyUpdateNotification(HotspotSessionReporter reporter) {
		sendUsageSummary(reporter, HotspotSessionReporter.MONTHLY, "This month");
	}

	/**
	 * msg is null; the two lines of Wi-Fi and mobile usage go in the "text" extra, and the title
	 * carries the Wi-Fi total.
	 */
	private void sendUsageSummary(HotspotSessionReporter reporter, int period, String title) {
		long wifi = reporter.getUsage(period, true);
		long mobile = reporter.getUsage(period, false);
		Intent data = describe(ID_USAGE_SUMMARY, ResourceHelper.getId(mContext, "status_online"),
				title + ": Wi-Fi " + megabytes(wifi), null, launchIntent(null));
		data.putExtra("text", new String[] {"Wi-Fi " + megabytes(wifi), "Mobile " + megabytes(mobile)});
		data.putExtra("autoCancel", true);
		notify(data);
	}

	private static String megabytes(long bytes) {
		// Divides by 1048576 (2 to the 20th); for example 5242880 bytes gives "5.0 MB", and
		// Locale.US keeps the decimal point a dot.
		return String.format(java.util.Locale.US, "%.1f MB", bytes / 1048576.0);
	}

	private String appName() {
		return ResourceHelper.getString(mContext, "app_name", "Wi-Fi");
	}

	private PendingIntent launchIntent(Bundle extras) {
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		if (launch == null) {
			// Falls back to a package-only intent when the app has no launcher activity.
			launch = new Intent().setPackage(mContext.getPackageName());
		}
		if (extras != null) {
			launch.putExtras(extras);
		}
		// With FLAG_UPDATE_CURRENT, each request code has one PendingIntent whose extras are
		// replaced by the latest call: code ID_TC for intents with extras, 0 for the plain launch.
		return PendingIntent.getActivity(mContext, extras != null ? ID_TC : 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private Intent describe(int id, int icon, String title, String msg, PendingIntent pending) {
		Intent data = new Intent();
		data.putExtra("notificationId", id);
		// An icon of 0 or less falls back to the app icon, then to the system warning icon.
		data.putExtra("icon", icon > 0 ? icon : smallIconFallback());
		data.putExtra("title", title);
		data.putExtra("msg", msg);
		data.putExtra("tickerText", msg);
		data.putExtra("when", System.currentTimeMillis());
		data.putExtra("pendingIntent", pending);
		return data;
	}

	private int smallIconFallback() {
		int icon = mContext.getApplicationInfo().icon;
		return icon != 0 ? icon : android.R.drawable.stat_sys_warning;
	}

	private void notify(Intent description) {
		HotspotNotificationData data = new HotspotNotificationData(description);
		// Checked again because intents from displayUpdateNotification do not go through describe.
		if (data.mIconId <= 0) {
			data.mIconId = smallIconFallback();
		}
		Notification n = data.getNotification(mContext);
		if (Build.VERSION.SDK_INT >= 26) {
			// The notification is rebuilt to carry CHANNEL_ID, the channel created in the
			// constructor.
			n = Notification.Builder.recoverBuilder(mContext, n).setChannelId(CHANNEL_ID).build();
		}
		Hotspot.hotspotLog(TAG, "notify " + data.mNotificationId + ": " + data.mMsg);
		mManager.notify(data.mNotificationId, n);
	}
}
