/*
 * Checks that a message served by the servers StandInServers starts reaches the user as a dialog.
 * The servers start once per class from the default data directory. The test initialises Om and
 * hands it a live activity. It then polls the main looper until a dialog appears and compares the
 * dialog's message text.
 */
package co.ixvitro.om;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OmTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start(new File(StandInServers.DEFAULT_DATA_DIR));
    }

    @Test
    public void messageFromTheMessageApiShowsAsDialog() throws Exception {
        Om.init(RuntimeEnvironment.getApplication(), false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An AppCompat theme is set before any dialog is built, since AppCompat dialogs need one.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);

        Om.getInstance().onReadyToShowMessage(activity);

        Dialog dialog = null;
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds in all. Each pass idles the
        // main looper so work posted back from the background runs.
        for (int i = 0; i < 400 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull("no dialog shown", dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Hotspot sign-in may be slow on Sunday between 2am and 4am.",
                message.getText().toString());
    }
}
