/*
 * Counts up from 1 with an atomic increment, so calls from any thread get distinct values until
 * the int wraps after 2147483647.
 */
package com.solrefen.offline.henzproduction;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no earlier PendingIntent of this process used.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
