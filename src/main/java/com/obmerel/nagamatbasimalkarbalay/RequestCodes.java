/*
 * A single process-wide counter shared by all callers, kept atomic across threads.
 */
package com.obmerel.nagamatbasimalkarbalay;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for every PendingIntent, so that intents which differ only in their
 * extras are not matched and reused.
 */
final class RequestCodes {
    // above the activity's own request codes
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // Returns the value and then increments it, so the first call gives 1000 and the next
        // 1001. The count starts at 1000 again in every new process.
        return next.getAndIncrement();
    }
}
