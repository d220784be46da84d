/*
 * Turns a stream of errors into a stream of retry signals. Each error either yields a timer that
 * fires after delayMillis, letting the source be subscribed again, or is passed on as an error
 * once the count reaches maxAttempts. The count is set only in the constructor, so one instance
 * covers one run of retries.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.network.util;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * Re-subscribes after a fixed delay until maxAttempts is reached, then passes the error on.
 */
public class RetryWithDelay implements Func1 {

    private final int maxAttempts;
    private final int delayMillis;
    private int attempts;

    public RetryWithDelay(int maxAttempts, int delayMillis) {
        this.maxAttempts = maxAttempts;
        this.delayMillis = delayMillis;
        this.attempts = 0;
    }
    public Observable<?> retryWithDelay(Observable<? extends Throwable> attemptsObservable) {
        return attemptsObservable
                .flatMap(new Func1<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> call(Throwable throwable) {
                        // The pre-increment counts the current error first. With maxAttempts 3,
                        // errors one and two give 1<3 and 2<3 and schedule retries, while the
                        // third gives 3<3 and fails, so the source runs at most three times.
                        return ++attempts < maxAttempts ?
                                Observable.timer(delayMillis, TimeUnit.MILLISECONDS) :
                                Observable.error(throwable);
                    }
                });
    }

    /**
     * The raw Func1 signature means the argument must be cast, and the cast assumes it is an
     * Observable of errors.
     */
    @Override
    public Object call(Object o) {
        //noinspection unchecked
        return retryWithDelay((Observable<? extends Throwable>) o);
    }
}
