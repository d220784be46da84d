/*
 * Pins down how many times RetryWithDelay(3, 1) resubscribes by counting subscriptions to an
 * Observable that fails with one IOException until a chosen subscription. Three subscriptions are
 * made in all, after which the original error is passed on, or the value is emitted if the third
 * one succeeds.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

// RxJava 1 reads android.os.Build when the framework is on the class path, so it runs under Robolectric.
@RunWith(RobolectricTestRunner.class)
public class RetryWithDelayTest {

    private final AtomicInteger subscriptions = new AtomicInteger();
    private final IOException failure = new IOException("offline");

    /** Fails on each subscription until the given one, which emits "key". */
    private Observable<String> failingUntil(final int succeedOn) {
        // defer runs this per subscription, so the counter goes 1, 2, 3 as retryWhen resubscribes;
        // with succeedOn -1 it is never reached and every subscription fails.
        return Observable.defer(() -> subscriptions.incrementAndGet() == succeedOn
                ? Observable.just("key") : Observable.<String>error(failure));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void retriesUpToMaxAttemptsThenPassesTheErrorOn() {
        try {
            failingUntil(-1).retryWhen(new RetryWithDelay(3, 1)).toBlocking().first();
            fail("error expected");
        } catch (RuntimeException e) {
            // toBlocking wraps the checked IOException, so the same instance must be found as the
            // cause.
            assertSame(failure, e.getCause());
        }
        assertEquals(3, subscriptions.get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void succeedsOnTheLastAllowedAttempt() {
        assertEquals("key", failingUntil(3).retryWhen(new RetryWithDelay(3, 1)).toBlocking().first());
        assertEquals(3, subscriptions.get());
    }
}
