package io.github.quasaza.pikpak

import io.github.quasaza.pikpak.internal.RequestOrder
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Registers a warm request for the blocks covering [ranges], clamped to the
 * stream size, and suspends until those blocks are warmed. When [durable] is
 * set, only ranges missing from the durable store are requested and blocks
 * already held in memory are persisted to it.
 */
internal suspend fun BlockCache.warmBlocks(
    durable: Boolean,
    ranges: List<LongRange>,
    priority: Int?,
    role: StreamRole,
) {
    val store = if (durable) durableStore() else null
    val clamped = ranges.mapNotNull { range ->
        val first = range.first.coerceAtLeast(0)
        // With size 0, last is -1 and every range is dropped; size 100 clamps 90..150 to 90..99.
        val last = range.last.coerceAtMost(size - 1)
        if (first <= last) first..last else null
    }
    val requested = store?.missing(storeKey, clamped) ?: clamped
    val slots = requested
        .flatMap { (slotOf(it.first)..slotOf(it.last)).toList() }
        .distinct()
    val want = BlockCache.Want(priority ?: warmPriorityFor(role), RequestOrder.Sequence.next(), durable)
    // Only non-durable foreground warms are counted as foreground traffic.
    val markedForeground = role == StreamRole.FOREGROUND && !durable
    val fromMemory = ArrayList<Pair<Int, ByteArray>>()
    locked {
        val pending = ArrayList<Int>(slots.size)
        for (slot in slots) {
            // Clear the old completion mark so awaiting waits for this persist.
            if (durable) durableDone.remove(slot)
            val cached = cache[slot]
            if (cached != null) {
                if (durable) {
                    // Blocks already in memory are written by this call, not fetched.
                    persisting.add(slot)
                    fromMemory.add(slot to cached)
                }
                continue
            }
            // Clearing past failures lets the slot be fetched again.
            failed.remove(slot)
            persistFailed.remove(slot)
            wanted.getOrPut(slot) { ArrayList() }.add(want)
            pending.add(slot)
        }
        want.slots = pending.toIntArray()
        // A want with no pending slot is not queued.
        if (pending.isNotEmpty()) wants.add(want)
        if (markedForeground) {
            foregroundWarms++
        }
    }
    syncForegroundCount()
    bump()
    var warmed = false
    try {
        // store is non-null here because fromMemory is only filled when durable.
        for ((slot, bytes) in fromMemory) persist(store!!, slot, bytes)
        for ((slot, _) in fromMemory) awaitWarmed(slot, true)
        for (slot in want.slots) awaitWarmed(slot, durable)
        warmed = true
    } finally {
        // Runs even when cancelled, so the want, persisting marks and foreground count are always
        // released.
        withContext(NonCancellable) {
            locked {
                for (slot in want.slots) {
                    wanted[slot]?.let {
                        it.remove(want)
                        if (it.isEmpty()) wanted.remove(slot)
                    }
                }
                for ((slot, _) in fromMemory) persisting.remove(slot)
                if (markedForeground) foregroundWarms--
                if (!warmed) wants.remove(want)
            }
        }
        syncForegroundCount()
        bump()
    }
}
