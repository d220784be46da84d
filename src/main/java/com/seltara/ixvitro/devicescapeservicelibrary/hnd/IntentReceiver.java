package com.seltara.ixvitro.devicescapeservicelibrary.hnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * BroadcastReceiver for Home Network Detection intents
 */
public class IntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Hotspot.hotspotLog("IntentReceiver", "onReceive called");
        // Only this action opens the dialog. The intent is forwarded so its ssid and bssid extras
        // reach HNDDialog.
        if (intent.getAction().equals("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow")) {
            Hotspot.hotspotLog("IntentReceiver", Log.DEBUG, "Received a request for a home network detection dialog");
            HNDDialog.launch(context, intent);
        }
    }
}
