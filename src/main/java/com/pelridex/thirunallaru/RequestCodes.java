/*
 * A process-wide counter whose next() is atomic, so concurrent callers never get the same code.
 */
package com.pelridex.thirunallaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. The start value comes from the clock, so codes from
 * an earlier run of the process, whose PendingIntents may still be held by the system, are not
 * handed out again.
 */
public class RequestCodes {
    /**
     * The mask keeps the clock's 30 low bits, so the start is non-negative.
     */
    private static final AtomicInteger nextCode =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
