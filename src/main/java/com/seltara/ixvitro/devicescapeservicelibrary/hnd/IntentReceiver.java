/*
 * Routes two broadcasts to the home network prompt: the trigger action opens HNDDialog directly,
 * while an OFT_SEEN_HOTSPOT offer opens it in dialog popup mode and otherwise posts a
 * notification. Each path passes the incoming intent along, so its extras, such as "ssid", reach
 * the dialog.
 */
package com.seltara.ixvitro.devicescapeservicelibrary.hnd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HND;
import com.ixvirio.hotspot.service.HotspotHNDReport;
import com.ixvirio.hotspot.service.HotspotNotificationManager;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * BroadcastReceiver for Home Network Detection intents
 */
public class IntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Hotspot.hotspotLog("IntentReceiver", "onReceive called");
        if ("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow".equals(intent.getAction())) {
            Hotspot.hotspotLog("IntentReceiver", Log.DEBUG, "Received a request for a home network detection dialog");
            HNDDialog.launch(context, intent);
        } else if (HotspotService.OFT_SEEN_HOTSPOT.equals(intent.getAction())) {
            // HND offers a network: in dialog mode the dialog comes up at once, otherwise a
            // notification whose tap sends the action above.
            if (HND.popupMode() == HND.BY_DIALOG) {
                HNDDialog.launch(context, intent);
            } else {
                notifyOftSeen(context, intent);
            }
        }
    }

    /**
     * The notification's tap broadcasts the offer's extras within this package, and clearing it
     * starts a service with the cleared action. Both PendingIntents use request code 0 with
     * FLAG_UPDATE_CURRENT, so a later offer replaces the extras of the earlier tap intent rather
     * than adding a second one.
     */
    private void notifyOftSeen(Context context, Intent offer) {
        String pkg = context.getPackageName();
        Intent tap = new Intent(HotspotService.SERVICE_OFT_SEEN_HOTSPOT).setPackage(pkg).putExtras(offer);
        Intent cleared = new Intent(HotspotService.SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED).setPackage(pkg);
        String title = ResourceHelper.getString(context, "home_wifi_found");
        // A missing "ssid" extra is joined into the message as the text "null".
        String msg = ResourceHelper.getString(context, "do_you_have_wifi_password") + " " + offer.getStringExtra("ssid") + "?";
        HotspotNotificationManager.getInstance().displayHNDNotification(title, msg, ResourceHelper.getId(context, "easywifi"),
                PendingIntent.getBroadcast(context, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                PendingIntent.getService(context, 0, cleared, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The sent counter is raised after the notification is handed over, alongside the
        // "notification-tapped" counter that HNDDialog raises.
        HotspotHNDReport.incCounter(context, "notification-sent");
    }
}
