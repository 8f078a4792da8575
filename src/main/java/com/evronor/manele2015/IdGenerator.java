package com.evronor.manele2015;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes and notification ids, unique while the app runs.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    } // next()
} // class IdGenerator
