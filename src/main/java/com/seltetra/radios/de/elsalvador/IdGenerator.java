package com.seltetra.radios.de.elsalvador;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives request codes that differ from each other, so that PendingIntents made with them don't
 * replace one another.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
