/*
 * Cleans up after a warm attempt: if warmed is still false, it withdraws the want and clears the
 * memory-held slots from persisting under the lock.
 */
package io.github.quasaza.pikpak

import kotlin.jvm.internal.Ref

private class BlockCacheWarmLambda(
    private val warmed: Ref.BooleanRef,
    private val cache: BlockCache,
    private val want: BlockCache.Want,
    private val fromMemory: List<Pair<Int, ByteArray>>,
    private val foreground: Boolean
) {
    suspend operator fun invoke() {
        if (!warmed.element) {
            cache.withdraw(want)
            cache.locked {
                fromMemory.forEach { (slot, _) -> cache.persisting.remove(slot) }
            }
        }
        // Runs in either case, so the want is unregistered and a foreground warm is uncounted.
        cache.locked {
            cache.wants.remove(want)
            if (foreground) cache.foregroundWarms--
        }
    }
}
