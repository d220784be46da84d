/*
 * Drives the app's Firebase services, InstanceIdService and MessageService, through Robolectric
 * service controllers and checks what reaches Helpshift. refreshToken simulates a token-refresh
 * event and helpshiftToken polls Helpshift's static storage for a device token. The first test
 * expects a refresh to hand the Firebase token over only after
 * AppStorage.setHelpshiftEnabled(true); the second only requires that a Helpshift-origin message
 * is handled without throwing.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.push;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.helpshift.support.HSStorage;
import com.helpshift.support.SupportInternal;
import com.seltara.ixvitro.prototype.vmwfsclient.typography.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push through the Helpshift that the app's start installs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void refreshToken() {
        // create() then startCommand(0, 1) delivers the instance-id intent as a started service,
        // with flags 0 and start id 1.
        Robolectric.buildService(InstanceIdService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT))
                .create().startCommand(0, 1);
    }

    /** The token in Helpshift's own store once its worker has run (its state outlives a test's app). */
    private static String helpshiftToken() throws InterruptedException {
        // Polls up to 100 times, idling the main looper and sleeping 20 ms each pass, about 2 s in
        // all, and re-reads SupportInternal's private static storage each time; it stops at the
        // first non-empty token and returns "" when storage never appears.
        HSStorage storage = null;
        for (int i = 0; i < 100 && (storage == null || storage.getDeviceToken().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            storage = ReflectionHelpers.getStaticField(SupportInternal.class, "storage");
        }
        return storage == null ? "" : storage.getDeviceToken();
    }

    @Test
    public void refreshedTokenReachesHelpshiftOnlyWhenEnabled() throws InterruptedException {
        refreshToken();
        // Before in-app help is enabled Helpshift must not hold the current Firebase token; after
        // enabling it, a second refresh must hand that same token over.
        assertNotEquals(FirebaseInstanceId.getInstance().getToken(), helpshiftToken());
        AppStorage.setHelpshiftEnabled(context, true);
        refreshToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), helpshiftToken());
    }

    @Test
    public void helpshiftMessageIsHandedToHelpshift() {
        // The extras give a Helpshift origin, an alert text and an issue id; the test passes if
        // the service handles the message without throwing.
        Robolectric.buildService(MessageService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("origin", "helpshift").putExtra("alert", "New reply").putExtra("issue_id", "1"))
                .create().startCommand(0, 1);
    }
}
