package com.seltara.ixvitro.prototype.vmwfsclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;

public class UsageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast routed here records usage; the intent's action and extras are not checked.
        com.seltara.ixvitro.prototype.vmwfsclient.Wfs.getInstance().getWfsApi().syncUsage(context);
        EventLogger.logDebug("receiver", "Updating usage");
    }
}
