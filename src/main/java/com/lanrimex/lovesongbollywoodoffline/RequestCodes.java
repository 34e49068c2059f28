/*
 * Supplies unique PendingIntent request codes from a process-wide counter.
 */
package com.lanrimex.lovesongbollywoodoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call.
 */
final class RequestCodes {

    // Starts clear of the screens' fixed permission and activity request codes.
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // getAndIncrement is atomic, so concurrent callers never share a code; the first call
        // returns 1000.
        return nextCode.getAndIncrement();
    }
}
