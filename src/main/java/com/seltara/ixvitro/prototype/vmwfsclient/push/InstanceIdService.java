/*
 * Passes a refreshed Firebase registration token to Helpshift, but only while the stored Helpshift
 * flag is on. That flag reads false until it is set, so before then a refreshed token is logged
 * and not registered.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.helpshift.Core;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;

public class InstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        EventLogger.logDebug("InstanceIdService","Updated firebase register token");
        if(AppStorage.isHelpshiftEnabled(this)) {
            // Get updated InstanceID token.
            final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Core.registerDeviceToken(getApplicationContext(), refreshedToken);
        }
    }
}
