/*
 * Gives out increasing request codes, starting at 1, from one atomic counter shared by the whole
 * process; the codes restart with each process.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique request codes for PendingIntents.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
