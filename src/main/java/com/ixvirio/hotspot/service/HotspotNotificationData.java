/*
 * Copies notification settings out of an intent's extras into public fields, then getNotification
 * turns them into a platform Notification. getNotification first resolves an optional large icon
 * bitmap, then picks one of three builders: the support-library path when a "text" array is
 * present, otherwise Notification.Builder when the runtime has it, or a reflective legacy path.
 * Delete intent, ticker text and sound are then applied on top of whichever notification was
 * built. The fields are public and mutable, so callers can change them between construction and
 * getNotification.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Container for a notification, filled from the extras of an intent.
 */
public class HotspotNotificationData {
  private static final String TAG = "HotspotNotificationData";
  /**
   * Marks an absent int extra; the icon id and large icon option default to it and are later
   * compared against it.
   */
  private static final int INVALID = -1;

  public int mNotificationId;
  public int mIconId;
  public String mTitle;
  public String mMsg;
  public String mTickerText;
  public long mWhen;
  public boolean mOngoing;
  public boolean mAutoCancel;
  public int mLargeIconOption;
  public String mLargeIconPath;
  public PendingIntent mPendingIntent;
  public PendingIntent mDeletingIntent;
  public String[] mText;
  public String mSoundUrl;
  public String mUrl;

  public HotspotNotificationData(Intent data) {
    // Defaults to -1 when the extra is missing; the id is only stored and logged here, never used
    // to build the notification.
    mNotificationId = data.getIntExtra("notificationId", -1);
    Hotspot.hotspotLog(TAG, Log.INFO, "Constructing NotificationID: " + mNotificationId);
    mOngoing = data.getBooleanExtra("onGoing", false);
    mAutoCancel = data.getBooleanExtra("autoCancel", false);
    mIconId = data.getIntExtra("icon", INVALID);
    // Defaults to 0 when missing and is passed unchanged to every build path.
    mWhen = data.getLongExtra("when", 0);
    mLargeIconOption = data.getIntExtra("largeIconOption", INVALID);
    mLargeIconPath = data.getStringExtra("largeIconPath");
    mTitle = data.getStringExtra("title");
    // Stays null when the extra is absent, and that null is what keeps getNotification off the
    // layout path.
    mText = data.getStringArrayExtra("text");
    mTickerText = data.getStringExtra("tickerText");
    mMsg = data.getStringExtra("msg");
    mSoundUrl = data.getStringExtra("soundUrl");
    mUrl = data.getStringExtra("url");

    // hasExtra makes a missing extra yield null; an extra of another Parcelable type would fail
    // the cast with ClassCastException.
    mPendingIntent =
        data.hasExtra("pendingIntent") ? (PendingIntent) data
            .getParcelableExtra("pendingIntent") : null;
    mDeletingIntent =
        data.hasExtra("deletingIntent") ? (PendingIntent) data
            .getParcelableExtra("deletingIntent") : null;

    Hotspot.hotspotLog(TAG, "LargeIconOption: " + mLargeIconOption);
    Hotspot.hotspotLog(TAG, "LargeIconPath: " + mLargeIconPath);
  }

  /**
   * Attempt to build a notification before the Builder class was added to the OS.
   * @param context the context to build the notification against
   * @return the legacy style notification
   */
  @SuppressWarnings("deprecation")
  private Notification buildNotificationPreHoneycomb(Context context) {
    // The ticker passed here is empty because getNotification sets tickerText afterwards when one
    // was supplied, and the creation time is replaced by mWhen below.
    Notification notification = new Notification(mIconId, "", System.currentTimeMillis());
    try {
      notification.when = mWhen;
      // setLatestEventInfo is invoked through reflection
      Method method =
          notification.getClass().getMethod("setLatestEventInfo", Context.class,
                                            CharSequence.class, CharSequence.class,
                                            PendingIntent.class);
      // Any exception from the lookup or the invoke lands in the catch below, so the notification
      // is returned as built so far, possibly without title, text or flags.
      method.invoke(notification, context, mTitle, mMsg, mPendingIntent);
      if (mAutoCancel) {
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
      }
      if (mOngoing) {
        // Ongoing sets both flags, so the notification stays in place and cannot be cleared by the
        // user.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
      }
    } catch (Exception e) {
    }
    return notification;
  }

  /**
   * Build a notification with the Builder class.
   * @param context the context to build the notification against
   * @param iconBitmap the large icon
   * @return the notification
   */
  @TargetApi(11)
  private Notification buildNotificationWithBuilder(Context context, Bitmap iconBitmap) {
    Notification.Builder builder = new Notification.Builder(context);
    builder.setContentTitle(mTitle);
    builder.setContentText(mMsg);
    builder.setContentIntent(mPendingIntent);
    builder.setSmallIcon(mIconId);
    builder.setWhen(mWhen);
    // A null bitmap means no large icon was requested or the requested image could not be decoded.
    if (iconBitmap != null) {
      builder.setLargeIcon(iconBitmap);
    }
    if (mOngoing) {
      builder.setOngoing(mOngoing);
    }
    if (mAutoCancel) {
      builder.setAutoCancel(mAutoCancel);
    }

    // build() exists from API 16; older Builder versions only offer getNotification().
    if (android.os.Build.VERSION.SDK_INT >= 16) {
      return builder.build();
    } else {
      return builder.getNotification();
    }
  }

  @TargetApi(3)
  private Notification buildNotificationWithLayout(Context context, Bitmap iconBitmap) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle(mTitle);
    builder.setContentIntent(mPendingIntent);
    // The first line becomes the collapsed text, so mText must hold at least one element; an empty
    // array throws ArrayIndexOutOfBoundsException.
    builder.setContentText(mText[0]);
    if (mIconId != INVALID) {
      builder.setSmallIcon(mIconId);
    } else {
      Hotspot.hotspotLog(TAG, Log.ERROR, "Icon not set for Usage Summary notifications");
      // A notification needs a small icon, so a built-in star stands in when none was supplied.
      builder.setSmallIcon(android.R.drawable.btn_star);
    }
    builder.setWhen(mWhen);

    // With two or more lines every line, the first included, goes into the inbox style;
    // {"a","b","c"} shows "a" collapsed and three lines expanded, while a single line stays plain.
    if (mText.length > 1) {
      NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
      style.setBigContentTitle(mTitle);
      for (int i = 0; i < mText.length; i++) {
        style.addLine(mText[i]);
      }
      builder.setStyle(style);
    }
    if (iconBitmap != null) {
      builder.setLargeIcon(iconBitmap);
    }
    if (mOngoing) {
      builder.setOngoing(mOngoing);
    }
    if (mAutoCancel) {
      builder.setAutoCancel(mAutoCancel);
    }
    Notification notification = builder.build();
    return notification;
  }

  /**
   * Checks if Notification.Builder is supported on this particular platform at run-time.
   * @return true - if supported, false - otherwise
   */
  private boolean isNotificationBuilderSupported() {
    // Both the SDK level and the class lookup must pass; a ClassNotFoundException falls through to
    // false.
    if (android.os.Build.VERSION.SDK_INT >= 11) {
      try {
        Class<?> c = Class.forName("android.app.Notification$Builder");
        if (c != null) {
          return true;
        }
      } catch (ClassNotFoundException e) {
      }
    }
    return false;
  }

  /**
   * Convert the contents of this object into a Notification object that is ready to be delivered.
   * @see android.app.NotificationManager#notify(int, Notification)
   * @param context the context to build against
   * @return the notification to be delivered
   */
  public Notification getNotification(Context context) {
    Notification notification;
    Bitmap iconBitmap = null;
    // Option 2 with a path loads the image file; any other valid option, or 2 with a null path,
    // decodes the mIconId resource, so option 1 yields the small icon's own bitmap.
    if (mLargeIconOption != INVALID) {
      // option 2: custom large icon loaded from a file path
      if (mLargeIconOption == 2 && mLargeIconPath != null) {
        Drawable image = Drawable.createFromPath(mLargeIconPath);
        // Files that do not produce a BitmapDrawable leave iconBitmap null, so no large icon is
        // shown.
        if (image instanceof BitmapDrawable) {
          iconBitmap = ((BitmapDrawable) image).getBitmap();
        }
      } else {
        iconBitmap = BitmapFactory.decodeResource(context.getResources(), mIconId);
      }
    }

    // A non-null text array selects the layout path regardless of platform level.
    if (mText == null) {
      if (isNotificationBuilderSupported()) {
        Hotspot.hotspotLog(TAG, Log.INFO, "Using builder path");
        notification = buildNotificationWithBuilder(context, iconBitmap);
      } else {
        Hotspot.hotspotLog(TAG, Log.INFO, "Using pre-honeycomb path");
        notification = buildNotificationPreHoneycomb(context);
      }
    } else {
      Hotspot.hotspotLog(TAG, Log.INFO, "Using layout path");
      notification = buildNotificationWithLayout(context, iconBitmap);
    }
    // These overrides apply after every path, so the legacy notification also gets the ticker,
    // delete intent and sound.
    if (mDeletingIntent != null) {
      notification.deleteIntent = mDeletingIntent;
    }
    if (mTickerText != null) {
      notification.tickerText = mTickerText;
    }
    // An empty string is skipped; a parse failure is logged and the notification is returned
    // without a sound.
    if (mSoundUrl != null && mSoundUrl.length() > 0) {
      try {
        notification.sound = Uri.parse(mSoundUrl);
      } catch (Exception e) {
        Hotspot.hotspotLogStackTrace(TAG, e);
      }
    }
    return notification;
  }
}
