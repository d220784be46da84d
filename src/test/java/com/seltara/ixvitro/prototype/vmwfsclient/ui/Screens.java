package com.seltara.ixvitro.prototype.vmwfsclient.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Waits as a user would for screens whose results arrive from the stand-in servers. */
final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the condition holds (background replies post to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the screen");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next screen the app starts, waiting for it. */
    static Intent nextStarted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
