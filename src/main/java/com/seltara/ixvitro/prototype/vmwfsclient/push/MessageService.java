/*
 * Forwards each incoming Firebase message whose data map has origin "helpshift" to Helpshift's
 * push handler; every other message is dropped without logging.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Core;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;

import java.util.Map;

public class MessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String origin = data.get("origin");
        // A message with no origin entry gets null from the map, so it is skipped here before
        // equals is called.
        if (origin != null) {
            if(origin.equals("helpshift")){
                EventLogger.logDebug("MessageService","Received message");
                Core.handlePush(this, data);
            }
        }
    }
}
