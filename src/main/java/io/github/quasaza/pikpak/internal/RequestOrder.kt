/*
 * Gives each request a number from one counter for the whole process, so requests of equal
 * priority are served in the order they were made.
 */
package io.github.quasaza.pikpak.internal

import java.util.concurrent.atomic.AtomicLong

/** Orders requests of equal priority: the one asked for earlier goes first. */
internal object RequestOrder {
    /** Process-wide, so orders from different caches compare too. */
    internal object Sequence {
        private val counter = AtomicLong()

        /**
         * incrementAndGet gives every caller a distinct value, starting at 1, even when callers
         * run at once.
         */
        fun next(): Long = counter.incrementAndGet()
    }
}
