package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class HotspotNotificationManagerTest {

    @Test
    public void postedNotificationShowsInTheShadeAndIsHiddenAgain() {
        HotspotService service = ServiceTestSupport.service();
        ShadowNotificationManager shade = shadowOf(
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        service.postServiceNotification("Logged in to CafeNet", 0, 0);
        Notification shown = shade.getNotification(HotspotNotificationManager.ID_STATUS);
        assertEquals("Logged in to CafeNet", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);

        HotspotNotificationManager.getInstance().hideNotification(true);
        assertNull(shade.getNotification(HotspotNotificationManager.ID_STATUS));
        // forgotten: showing again brings nothing back
        HotspotNotificationManager.getInstance().showNotification();
        assertEquals(0, shade.size());
    }
}
