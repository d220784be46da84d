/*
 * Turns an incoming push payload, carried as Intent extras, into a NotificationCompat.Builder for
 * a campaign notification, or returns null when nothing should be shown. buildNotification reads
 * the extras. For inbox campaigns it first stores the message under a per-user id. It then asks
 * getActionMap for two fixed-size slot arrays keyed by the payload's category, and addAction turns
 * each filled slot into a button. Every tap target, for the body or a button, comes from
 * createPendingIntent, which routes foreground taps to NotificationActivity and background taps to
 * NotificationService. Title, icons, sound and vibration defaults come from AppConfig settings,
 * with app-level fallbacks.
 */
package com.helpshift.campaigns.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.helpshift.actions.CampaignType;
import com.helpshift.campaigns.activities.NotificationActivity;
import com.helpshift.campaigns.core.CampaignSdk;
import com.helpshift.campaigns.managers.CampaignManager;
import com.helpshift.campaigns.models.CampaignConstants;
import com.helpshift.campaigns.models.InboxMessage;
import com.helpshift.campaigns.services.NotificationService;
import com.helpshift.config.AppConfig;
import com.helpshift.res.IdRes;
import com.helpshift.res.StringRes;
import com.helpshift.util.AppUtils;
import com.helpshift.util.ResourceUtils;

import java.util.HashMap;

/**
 * Has only static members and no state of its own; everything shared lives in AppConfig,
 * CampaignSdk and CampaignManager singletons.
 */
public class NotificationBuilder {
    /**
     * Builds the tap target for the notification body or one action button; foregroundStatus
     * decides both the target component and whether getActivity or getService wraps it.
     */
    private static PendingIntent createPendingIntent(Context context, String action, String data, String campaignId, int actionId, boolean foregroundStatus) {
        Intent intent;
        // Foreground taps open an activity; a new task with the existing task cleared means the
        // activity starts from outside any app screen, as a notification tap does.
        if (foregroundStatus) {
            intent = new Intent(context, NotificationActivity.class);
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            intent.setFlags(flags);
        } else
            intent = new Intent(context, NotificationService.class);

        // The receiving activity or service reads these five extras back under the same keys, so
        // renaming one here breaks the handler.
        intent.putExtra("action", action);
        intent.putExtra("data", data);
        intent.putExtra("campaignId", campaignId);
        intent.putExtra("type", actionId);
        intent.putExtra("foregroundStatus", foregroundStatus);
        // PendingIntents are matched without regard to extras, and every call uses request code 1.
        // A distinct action string per campaign and button is therefore what keeps them apart.
        // Because of FLAG_CANCEL_CURRENT, two equal intents would cancel each other. Example:
        // campaignId "c1" and actionId 100 give the action "c1100".
        intent.setAction(campaignId + actionId);

        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same identity, so a
        // repeated push for the same campaign replaces its stale extras.
        if (foregroundStatus)
            return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        else
            return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Callers must accept a null result; it means notifications are suppressed or no body intent
     * could be made. The returned builder is not yet posted.
     */
    public static NotificationCompat.Builder buildNotification(Context context, Intent intent) {
        String action = intent.getStringExtra("hsp.a");
        String data = intent.getStringExtra("hsp.d");
        String campaignId = intent.getStringExtra("cid");
        String alert = intent.getStringExtra("alert");
        String appName = intent.getStringExtra("app_name");
        String category = intent.getStringExtra("category");

        // Always yields five two-slot arrays, even for a null or unrecognised category, so the
        // array reads below cannot throw on length.
        HashMap<String, Object> actionsMap = getActionMap(context, category);

        CampaignType type = CampaignType.fromAction(action);
        // Inbox handling runs before the suppression check, so the message is stored in the inbox
        // even when no notification is shown.
        if (CampaignType.SHOW_INBOX == type) {
            // inbox campaigns are stored and referenced by a per-user message id
            String userId = CampaignSdk.getInstance().userManager.getCurrentUser().getId();
            // Example: campaign "c1" for user "u7" gives message id "c1:u7", so the same campaign
            // gets a separate inbox entry per user.
            String msgId = campaignId + ":" + userId;
            AppConfig.getInstance().storage.saveMessageId(campaignId, msgId);//Save the mapping from campaignId to messageId
            // The timestamp is stored in whole seconds, not milliseconds; the false flag is the
            // message's initial state.
            InboxMessage inboxMessage = new InboxMessage(msgId, data, System.currentTimeMillis() / 1000, false);
            CampaignManager.getInstance().inbox.addMessage(inboxMessage, userId);
            // From here on, every PendingIntent carries the message id rather than the raw
            // campaign id; getCampaignId still returns the raw "cid" extra.
            campaignId = msgId;
        }

        // The setting is a nullable Boolean, so null (never configured) counts as not suppressed
        // instead of failing on unboxing.
        Boolean suppressed = AppConfig.getInstance().settings.getSuppressNotifications();
        if (suppressed != null && suppressed)
            return null;

        // The body tap always takes the foreground path with NOTIFICATION_CLICK as its action id,
        // so tapping the notification itself opens NotificationActivity.
        PendingIntent intentLaunchActivity = createPendingIntent(context, action, data, campaignId, CampaignConstants.NotificationIds.NOTIFICATION_CLICK, true);

        if (intentLaunchActivity == null)
            return null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentText(alert);
        // BigTextStyle lets a long alert expand beyond the one-line content text in the expanded
        // view.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));

        long when = System.currentTimeMillis();
        builder.setWhen(when);
        // Auto-cancel removes the notification once its content intent fires.
        builder.setAutoCancel(true);
        builder.setContentIntent(intentLaunchActivity);

        // The casts depend on the keys and element types that getActionMap puts in; a changed key
        // there becomes a null here and fails on the index reads below.
        int[] actionids = (int[]) actionsMap.get("actionIds");
        int[] actionIcons = (int[]) actionsMap.get("actionIcons");
        String[] actionLabels = (String[]) actionsMap.get("actionLabels");
        boolean[] actionFgStatus = (boolean[]) actionsMap.get("foregroundStatus");
        // Slot 1 is added before slot 0, so the buttons are added in that order. A slot with icon
        // 0 or a null label is skipped inside addAction, giving zero, one or two buttons.
        boolean[] requiresAuth = (boolean[]) actionsMap.get("requiresAuth");

        // first action
        builder = addAction(builder, context, intent, actionids[1], actionIcons[1], actionLabels[1], campaignId, actionFgStatus[1]);

        // second action
        builder = addAction(builder, context, intent, actionids[0], actionIcons[0], actionLabels[0], campaignId, actionFgStatus[0]);

        // private lock screen visibility if one (or both) actions require user auth
        if (requiresAuth[0] || requiresAuth[1])
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);

        //Title
        if (appName != null)
            builder.setContentTitle(appName);
        else
            builder.setContentTitle(AppUtils.getApplicationName(context));

        //Small icon
        Integer smallIconId = AppConfig.getInstance().settings.getNotificationIcon();
        // A null setting means no custom small icon was configured, so the app's default icon is
        // used; a notification needs a small icon.
        if (smallIconId == null)
            smallIconId = ResourceUtils.getDefaultIconId(context);
        builder.setSmallIcon(smallIconId);

        //Large icon
        Integer largeIconId = AppConfig.getInstance().settings.getLargeNotificationIcon();
        // A large icon is optional; a resource that fails to decode returns null and is skipped
        // rather than passed to the builder.
        if (largeIconId != null) {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
            if (icon != null)
                builder.setLargeIcon(icon);
        }

        //Alert noise
        Uri soundUri = null;
        // A configured sound is a raw resource id, turned into an android.resource URI made of the
        // app package name and the numeric id.
        Integer soundId = AppConfig.getInstance().settings.getNotificationSound();
        if (soundId != null) {
            String packageName = context.getPackageName();
            soundUri = Uri.parse("android.resource://" + packageName + "/" + soundId);
        }
        // Without a custom sound, the system default sound is used, and vibration is added only
        // where AppUtils reports the device can vibrate.
        if (soundUri == null) {
            if (AppUtils.canVibrate(context))
                builder.setDefaults(Notification.DEFAULT_ALL);
            else
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        } else {
            // With a custom sound, the defaults below leave out DEFAULT_SOUND; including it would
            // make the system default sound play instead of the URI set here.
            builder.setSound(soundUri);
            if (AppUtils.canVibrate(context))
                builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            else
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        // Content text, style, timestamp, tap targets, title, icons and alert defaults are all set
        // at this point, so the caller can post the builder directly.
        return builder;
    }

    /**
     * Returns the same builder it was given, modified or not, so calls can be chained or
     * reassigned as buildNotification does.
     */
    private static NotificationCompat.Builder addAction(NotificationCompat.Builder builder, Context context, Intent intent, int id, int icon, String label, String campaignId, boolean fgStatus) {
        // Empty slots from getActionMap keep the int default 0 and a null label; this check is
        // what turns them into "no button".
        if (icon == 0 || label == null)
            return builder;

        // Each button's own action and data come from extras named after its id. Example: id 100
        // reads "100.a" and "100.d", which may be absent and then arrive as null extras.
        PendingIntent pendingIntent = createPendingIntent(context,
                intent.getStringExtra(id + ".a"),
                intent.getStringExtra(id + ".d"),
                campaignId, id, fgStatus);

        builder.addAction(icon, label, pendingIntent);

        return builder;
    }

    /**
     * Reads the raw campaign id from the push extras; for inbox campaigns this differs from the
     * message id placed in the tap intents.
     */
    public static String getCampaignId(Intent intent) {
        return intent.getStringExtra("cid");
    }

    /**
     * Maps a push category to up to two button definitions. Slot 0 is always a foreground action
     * that requires auth, and slot 1 is a secondary action or empty.
     */
    private static HashMap<String, Object> getActionMap(Context context, String category) {
        HashMap<String, Object> results = new HashMap<>();
        // Every array has exactly two entries, matching the fixed indices 0 and 1 read in
        // buildNotification.
        int[] ids = new int[2];
        int[] icons = new int[2];
        String[] labels = new String[2];
        boolean[] fgstatus = new boolean[2];
        boolean[] requiresAuth = new boolean[2];

        Resources res = context.getResources();

        // A null or unmatched category leaves all slots at defaults (ids 0, icons 0, labels null,
        // flags false), so the notification gets no buttons and stays at default visibility.
        if (category != null) {
            // create dictionary for button
            switch (category) {
                // Each category claims a consecutive id pair, here 100 and 101, continuing up to
                // 154 and 155 for "hs28". The ids become the "type" extra, the extra-key prefix
                // and part of the intent action, so they must stay unique across categories.
                case "hs1":
                    ids[0] = 100;
                    ids[1] = 101;
                    labels[0] = res.getString(StringRes.hs__cam_action_yes);
                    labels[1] = res.getString(StringRes.hs__cam_action_no);
                    icons[0] = IdRes.hs__cam_action_yes;
                    icons[1] = IdRes.hs__cam_action_no;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                // Differs from "hs1" and "hs3" only in that the second button also requires auth,
                // which already holds through slot 0 for the visibility check.
                case "hs2":
                    ids[0] = 102;
                    ids[1] = 103;
                    labels[0] = res.getString(StringRes.hs__cam_action_yes);
                    labels[1] = res.getString(StringRes.hs__cam_action_no);
                    icons[0] = IdRes.hs__cam_action_yes;
                    icons[1] = IdRes.hs__cam_action_no;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = true;
                    break;
                case "hs3":
                    ids[0] = 104;
                    ids[1] = 105;
                    labels[0] = res.getString(StringRes.hs__cam_action_yes);
                    labels[1] = res.getString(StringRes.hs__cam_action_no);
                    icons[0] = IdRes.hs__cam_action_yes;
                    icons[1] = IdRes.hs__cam_action_no;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs4":
                    ids[0] = 106;
                    ids[1] = 107;
                    labels[0] = res.getString(StringRes.hs__cam_action_accept);
                    labels[1] = res.getString(StringRes.hs__cam_action_decline);
                    icons[0] = IdRes.hs__cam_action_yes;
                    icons[1] = IdRes.hs__cam_action_no;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs5":
                    ids[0] = 108;
                    ids[1] = 109;
                    labels[0] = res.getString(StringRes.hs__cam_action_accept);
                    labels[1] = res.getString(StringRes.hs__cam_action_decline);
                    icons[0] = IdRes.hs__cam_action_yes;
                    icons[1] = IdRes.hs__cam_action_no;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs6":
                    ids[0] = 110;
                    ids[1] = 111;
                    labels[0] = res.getString(StringRes.hs__cam_action_accept);
                    labels[1] = res.getString(StringRes.hs__cam_action_decline);
                    icons[0] = IdRes.hs__cam_action_yes;
                    icons[1] = IdRes.hs__cam_action_no;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                // Single-button categories such as this set ids[1] but leave labels[1] null and
                // icons[1] 0, so addAction skips slot 1 and only one button appears.
                case "hs7":
                    ids[0] = 112;
                    ids[1] = 113;
                    labels[0] = res.getString(StringRes.hs__cam_action_shop_now);
                    icons[0] = IdRes.hs__cam_action_shop_now;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs8":
                    ids[0] = 114;
                    ids[1] = 115;
                    labels[0] = res.getString(StringRes.hs__cam_action_shop_now);
                    labels[1] = res.getString(StringRes.hs__cam_action_later);
                    icons[0] = IdRes.hs__cam_action_shop_now;
                    icons[1] = IdRes.hs__cam_action_later;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs9":
                    ids[0] = 116;
                    ids[1] = 117;
                    labels[0] = res.getString(StringRes.hs__cam_action_launch);
                    icons[0] = IdRes.hs__cam_action_launch;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs10":
                    ids[0] = 118;
                    ids[1] = 119;
                    labels[0] = res.getString(StringRes.hs__cam_action_launch);
                    labels[1] = res.getString(StringRes.hs__cam_action_later);
                    icons[0] = IdRes.hs__cam_action_launch;
                    icons[1] = IdRes.hs__cam_action_later;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs11":
                    ids[0] = 120;
                    ids[1] = 121;
                    labels[0] = res.getString(StringRes.hs__cam_action_buy_now);
                    icons[0] = IdRes.hs__cam_action_shop_now;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs12":
                    ids[0] = 122;
                    ids[1] = 123;
                    labels[0] = res.getString(StringRes.hs__cam_action_buy_now);
                    labels[1] = res.getString(StringRes.hs__cam_action_later);
                    icons[0] = IdRes.hs__cam_action_shop_now;
                    icons[1] = IdRes.hs__cam_action_later;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs13":
                    ids[0] = 124;
                    ids[1] = 125;
                    labels[0] = res.getString(StringRes.hs__cam_action_book_now);
                    icons[0] = IdRes.hs__cam_action_book_now;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs14":
                    ids[0] = 126;
                    ids[1] = 127;
                    labels[0] = res.getString(StringRes.hs__cam_action_book_now);
                    labels[1] = res.getString(StringRes.hs__cam_action_later);
                    icons[0] = IdRes.hs__cam_action_book_now;
                    icons[1] = IdRes.hs__cam_action_later;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs15":
                    ids[0] = 128;
                    ids[1] = 129;
                    labels[0] = res.getString(StringRes.hs__cam_action_download);
                    icons[0] = IdRes.hs__cam_action_download;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs16":
                    ids[0] = 130;
                    ids[1] = 131;
                    labels[0] = res.getString(StringRes.hs__cam_action_share);
                    icons[0] = IdRes.hs__cam_action_share;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs17":
                    ids[0] = 132;
                    ids[1] = 133;
                    labels[0] = res.getString(StringRes.hs__cam_action_like);
                    icons[0] = IdRes.hs__cam_action_like;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs18":
                    ids[0] = 134;
                    ids[1] = 135;
                    labels[0] = res.getString(StringRes.hs__cam_action_like);
                    labels[1] = res.getString(StringRes.hs__cam_action_dislike);
                    icons[0] = IdRes.hs__cam_action_like;
                    icons[1] = IdRes.hs__cam_action_dislike;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs19":
                    ids[0] = 136;
                    ids[1] = 137;
                    labels[0] = res.getString(StringRes.hs__cam_action_like);
                    labels[1] = res.getString(StringRes.hs__cam_action_share);
                    icons[0] = IdRes.hs__cam_action_like;
                    icons[1] = IdRes.hs__cam_action_share;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs20":
                    ids[0] = 138;
                    ids[1] = 139;
                    labels[0] = res.getString(StringRes.hs__cam_action_send_feedback);
                    icons[0] = IdRes.hs__cam_action_send_feedback;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs21":
                    ids[0] = 140;
                    ids[1] = 141;
                    labels[0] = res.getString(StringRes.hs__cam_action_chat_now);
                    icons[0] = IdRes.hs__cam_action_chat_now;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs22":
                    ids[0] = 142;
                    ids[1] = 143;
                    labels[0] = res.getString(StringRes.hs__cam_action_read_faqs);
                    icons[0] = IdRes.hs__cam_action_help;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs23":
                    ids[0] = 144;
                    ids[1] = 145;
                    labels[0] = res.getString(StringRes.hs__cam_action_read_faq);
                    icons[0] = IdRes.hs__cam_action_help;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs24":
                    ids[0] = 146;
                    ids[1] = 147;
                    labels[0] = res.getString(StringRes.hs__cam_action_reply);
                    icons[0] = IdRes.hs__cam_action_reply;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs25":
                    ids[0] = 148;
                    ids[1] = 149;
                    labels[0] = res.getString(StringRes.hs__cam_action_open_help);
                    icons[0] = IdRes.hs__cam_action_help;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs26":
                    ids[0] = 150;
                    ids[1] = 151;
                    labels[0] = res.getString(StringRes.hs__cam_action_rate);
                    icons[0] = IdRes.hs__cam_action_rate;
                    fgstatus[0] = true;
                    requiresAuth[0] = true;
                    break;
                case "hs27":
                    ids[0] = 152;
                    ids[1] = 153;
                    labels[0] = res.getString(StringRes.hs__cam_action_rate);
                    labels[1] = res.getString(StringRes.hs__cam_action_later);
                    icons[0] = IdRes.hs__cam_action_rate;
                    icons[1] = IdRes.hs__cam_action_later;
                    fgstatus[0] = true;
                    fgstatus[1] = false;
                    requiresAuth[0] = true;
                    requiresAuth[1] = false;
                    break;
                case "hs28":
                    ids[0] = 154;
                    ids[1] = 155;
                    labels[0] = res.getString(StringRes.hs__cam_action_rate);
                    labels[1] = res.getString(StringRes.hs__cam_action_send_feedback);
                    icons[0] = IdRes.hs__cam_action_rate;
                    icons[1] = IdRes.hs__cam_action_send_feedback;
                    fgstatus[0] = true;
                    // This is the only category whose second button also opens the foreground
                    // activity instead of going to the background service.
                    fgstatus[1] = true;
                    requiresAuth[0] = true;
                    requiresAuth[1] = true;
                    break;
            }
        }

        // These keys must match the ones read in buildNotification; the map carries arrays of
        // different types, hence the Object values and the casts there.
        results.put("actionIds", ids);
        results.put("actionLabels", labels);
        results.put("actionIcons", icons);
        results.put("foregroundStatus", fgstatus);
        results.put("requiresAuth", requiresAuth);

        // A new map and new arrays are made on every call, so callers may change them without
        // affecting other notifications.
        return results;
    }
}
