/*
 * Fetches a file block by block for readers and warm requests, keeping each block in memory and,
 * when asked, on disk. Workers started at construction loop forever: each takes the cache lock,
 * picks the next free slot through nextSlot, marks it in flight, fetches it from the block store
 * or the range source, and stores the bytes or the error. Readers, warms and workers all share the
 * maps below under one lock and meet through the version counter: every change bumps it, and
 * anyone whose condition is not yet met suspends until it moves. Foreground counts are published
 * into the client-wide flow so the caches of one client can hold their background fetches for one
 * another.
 */
package io.github.quasaza.pikpak

import io.ktor.utils.io.readFully
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A file of [size] bytes cut into fixed-size blocks ("slots"), fetched from [source] by up to
 * connectionBudget fetches at once in the given context; a slot [blockStore] holds under
 * [storeKey] is read from there instead.
 *
 * What is fetched first: each open cursor's slots from its position up to its read-ahead (an
 * urgent cursor first), then the pending slots of warm requests by priority, then by order. The
 * caches of one client share [foregroundStreams]: one with no foreground activity of its own
 * holds its fetches while the count is above zero, so someone waiting for bytes gets the
 * connections.
 */
public class BlockCache internal constructor(
    private val source: RangeSource,
    internal val size: Long,
    connectionBudget: Int,
    coroutineContext: CoroutineContext,
    private val foregroundStreams: MutableStateFlow<Int>,
    private val blockStore: BlockStore,
    internal val storeKey: String,
) : AutoCloseable {
    /** A warm request; its [slots] are those it still needed when it was made. */
    internal class Want(val priority: Int, val order: Long, val durable: Boolean) {
        /**
         * Set after construction; an empty array means the want waits for nothing and is retired
         * on the next retireDoneWants.
         */
        var slots: IntArray = IntArray(0)
    }

    /** A reader's place in the file, and how many bytes past it to fetch ahead. */
    internal class Cursor(val role: StreamRole) {
        /**
         * Volatile because the read-ahead and urgency fields are set outside the lock while
         * workers read them under it.
         */
        @Volatile
        var position: Long = 0

        @Volatile
        var urgent: Boolean = false

        @Volatile
        var readAhead: Long = DEFAULT_READ_AHEAD
    }

    // Everything below is guarded by locked { }.
    internal val cache = HashMap<Int, ByteArray>()
    /**
     * Warm requests still waiting; nextSlot walks them after the cursors.
     */
    internal val wants = ArrayList<Want>()
    /**
     * The wants waiting on each slot; fetch looks here to decide whether a slot must also be
     * written to the store.
     */
    internal val wanted = HashMap<Int, MutableList<Want>>()
    /**
     * A slot stays here, and nextSlot skips it, until a read takes the error out.
     */
    internal val failed = HashMap<Int, Throwable>()
    internal val persisting = HashSet<Int>()
    /**
     * Slots known to be in the block store, whether read from it or written to it.
     */
    internal val durableDone = HashSet<Int>()
    internal val persistFailed = HashMap<Int, Throwable>()
    /**
     * Counts toward foregroundActivity, so a foreground warm holds other caches' background work
     * just as a foreground cursor does.
     */
    internal var foregroundWarms = 0
    private val cursors = ArrayList<Cursor>()
    /**
     * Slots a worker has claimed but not finished; they keep two workers off one slot.
     */
    private val inFlight = HashSet<Int>()
    /**
     * The amount this cache last added to foregroundStreams, so that syncForegroundCount can add
     * only the difference.
     */
    private var published = 0
    private var closed = false

    /** Raised by every change, so whoever waits on one wakes and looks again. */
    private val version = MutableStateFlow(0L)
    /**
     * The supervisor is a child of the caller's Job: one worker's failure does not cancel the
     * others, while cancelling the caller's Job still stops them all.
     */
    private val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[Job]))

    init {
        // One worker per connection, so at most connectionBudget fetches run at once.
        repeat(connectionBudget) { scope.launch { runWorker() } }
    }

    /**
     * With 1 MiB blocks, offset 3,145,728 gives slot 3, and offset 3,145,727 gives slot 2.
     */
    internal fun slotOf(offset: Long): Int = (offset / BLOCK_SIZE).toInt()

    /**
     * The cache object itself is the lock, and synchronized is reentrant, so a locked call may
     * nest inside another.
     */
    internal inline fun <T> locked(block: () -> T): T = synchronized(this, block)

    internal fun bump(): Unit = version.update { it + 1 }

    internal fun durableStore(): BlockStore = blockStore

    /** Foreground warms go before background ones. */
    internal fun warmPriorityFor(role: StreamRole): Int = if (role == StreamRole.FOREGROUND) 1 else 0

    /** Publishes this cache's foreground cursors and warms into the client's count. */
    internal fun syncForegroundCount(): Unit = locked {
        // A closed cache publishes zero, so closing it releases the other caches of the client.
        val mine = if (closed) 0 else foregroundActivity()
        // Adds only the change. When the last publish was 1 and there are now 2 foreground
        // cursors, the shared count rises by 1.
        foregroundStreams.update { it + mine - published }
        published = mine
    }

    internal fun withdraw(want: Want): Unit = locked {
        for (slot in want.slots) {
            wanted[slot]?.let {
                it.remove(want)
                if (it.isEmpty()) wanted.remove(slot)
            }
        }
    }

    /** Suspends until [slot] is in memory (when [durable], written to the store), or rethrows. */
    internal suspend fun awaitWarmed(slot: Int, durable: Boolean): Unit = awaitChange {
        failed[slot]?.let { throw it }
        if (durable) persistFailed[slot]?.let { throw it }
        // Null means "not yet", so awaitChange waits for the next bump and checks again.
        if (slot in (if (durable) durableDone else cache.keys)) Unit else null
    }

    internal suspend fun persist(store: BlockStore, slot: Int, bytes: ByteArray) {
        // The write runs on the IO dispatcher; its outcome is kept as a value, so the bookkeeping
        // below happens in either case.
        val error = try {
            withContext(Dispatchers.IO) { store.write(storeKey, slot, bytes) }
            null
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the cache is not recorded as a failed write.
            throw e
        } catch (e: Exception) {
            e
        }
        locked {
            // A failure lands in persistFailed, which wakes a durable awaitWarmed for this slot
            // with the error.
            if (error == null) durableDone.add(slot) else persistFailed[slot] = error
            retireDoneWants()
        }
        // Wakes durable waiters and the workers.
        bump()
    }

    internal fun openCursor(role: StreamRole): Cursor {
        val cursor = locked { Cursor(role).also { cursors.add(it) } }
        // Called after the lock is released; it takes the lock again itself to publish the new
        // foreground count.
        syncForegroundCount()
        bump()
        return cursor
    }

    internal fun setUrgent(cursor: Cursor, value: Boolean) {
        // No lock is needed for one volatile field; the bump makes the workers re-run nextSlot in
        // the new order.
        cursor.urgent = value
        bump()
    }

    internal fun setReadAhead(cursor: Cursor, bytes: Long) {
        cursor.readAhead = bytes
        bump()
    }

    internal fun seek(cursor: Cursor, position: Long) {
        // Set under the lock, so it does not interleave with a read that is copying from the old
        // position.
        locked { cursor.position = position }
        bump()
    }

    /** Copies bytes from the cursor's position into [buffer] and moves it on; -1 at the end. */
    internal suspend fun read(cursor: Cursor, buffer: ByteArray, offset: Int, length: Int): Int {
        val n = awaitChange {
            val position = cursor.position
            // At or past the end, the read returns -1 without waiting.
            if (position >= size) return@awaitChange -1
            val slot = slotOf(position)
            // Taken out as it is thrown, so that the next read fetches the slot again.
            failed.remove(slot)?.let { throw it }
            val block = cache[slot] ?: return@awaitChange null
            // The offset inside the block. Position 1,048,581 is slot 1, so from = 5.
            val from = (position - slot.toLong() * BLOCK_SIZE).toInt()
            // A single read never crosses into the next block; a reader that wants more calls
            // again.
            val count = minOf(length, block.size - from)
            block.copyInto(buffer, offset, from, from + count)
            cursor.position = position + count
            count
        }
        // The cursor moved, so the workers see its read-ahead window shift and can fetch the next
        // slots.
        bump()
        return n
    }

    internal fun closeCursor(cursor: Cursor) {
        locked { cursors.remove(cursor) }
        syncForegroundCount()
        bump()
    }

    override fun close() {
        // Once closed is set, every awaitChange fails its check; cancelling the scope stops the
        // workers and any fetch in progress.
        locked { closed = true }
        scope.cancel()
        // The cache is closed now, so this publishes zero.
        syncForegroundCount()
        bump()
    }

    private fun foregroundActivity(): Int = cursors.count { it.role == StreamRole.FOREGROUND } + foregroundWarms

    /** Runs [attempt] under the lock until it gives a value, waiting for a change between tries. */
    private suspend fun <T : Any> awaitChange(attempt: () -> T?): T {
        while (true) {
            // The version is read before the attempt, so a change made between the attempt and the
            // wait still wakes this caller.
            val seen = version.value
            locked {
                // A waiter on a closed cache fails with IllegalStateException instead of waiting
                // forever.
                check(!closed) { "block cache is closed" }
                attempt()
            }?.let { return it }
            version.first { it != seen }
        }
    }

    private suspend fun runWorker() {
        while (true) {
            val seen = version.value
            // A cache with no foreground work of its own holds back while another cache of the
            // client has some.
            if (locked { foregroundActivity() } == 0 && foregroundStreams.value > 0) {
                // Wakes on any change here, or when the client's foreground count drops to zero,
                // then checks again from the top.
                combine(version, foregroundStreams) { r, count -> r != seen || count == 0 }.first { it }
                continue
            }
            // The slot is claimed under the same lock that chose it, so two workers never pick the
            // same slot.
            val next = locked { nextSlot()?.also { inFlight.add(it.first) } }
            // With nothing to fetch, the worker sleeps until the next bump.
            if (next == null) version.first { it != seen } else fetch(next.first, next.second)
        }
    }

    /** The slot to fetch next and the priority to fetch it at; null when nothing is wanted. */
    private fun nextSlot(): Pair<Int, Int>? {
        // A slot is free to fetch when it is not in memory, not in flight, and not failed.
        fun free(slot: Int) = slot !in cache && slot !in inFlight && slot !in failed
        // The sort is stable, so urgent cursors come first and the others keep the order in which
        // they were opened.
        for (cursor in cursors.sortedByDescending { it.urgent }) {
            if (cursor.position >= size) continue
            // For a file of 3,645,728 bytes, a cursor at 0 with a 4 MiB read-ahead gets last =
            // slotOf(3,645,727) = 3.
            val last = slotOf(minOf(size - 1, cursor.position + cursor.readAhead))
            (slotOf(cursor.position)..last).firstOrNull(::free)?.let { return it to warmPriorityFor(cursor.role) }
        }
        // Highest priority first; among equal priorities, the smaller order, meaning the earlier
        // request, goes first.
        for (want in wants.sortedWith(compareByDescending<Want> { it.priority }.thenBy { it.order })) {
            want.slots.firstOrNull(::free)?.let { return it to want.priority }
        }
        return null
    }

    private suspend fun fetch(slot: Int, priority: Int) {
        val start = slot.toLong() * BLOCK_SIZE
        // The last block may be short. In a file of 3,645,728 bytes, slot 3 starts at 3,145,728
        // and has 500,000 bytes.
        val length = minOf(BLOCK_SIZE.toLong(), size - start).toInt()
        val bytes = try {
            // The store is tried first; a block read from there already counts as durable, and the
            // source is asked only when the block file is absent.
            withContext(Dispatchers.IO) { blockStore.read(storeKey, slot) }?.also { locked { durableDone.add(slot) } }
                ?: source.readRange(start, length.toLong(), priority) { ByteArray(length).also { bytes -> it.readFully(bytes) } }
        } catch (e: Throwable) {
            // When the cache was closed, this rethrows the cancellation instead of recording it as
            // a failed slot.
            currentCoroutineContext().ensureActive()
            locked {
                inFlight.remove(slot)
                failed[slot] = e
            }
            bump()
            return
        }
        val durable = locked {
            inFlight.remove(slot)
            cache[slot] = bytes
            retireDoneWants()
            // The block is written to disk only when a durable want waits on it and the store does
            // not already hold it.
            slot !in durableDone && wanted[slot].orEmpty().any { it.durable }
        }
        bump()
        // The write happens outside the lock, so readers can use the block while it is being
        // stored.
        if (durable) persist(blockStore, slot, bytes)
    }

    /** A want leaves [wants] once every slot it waited for is done. */
    private fun retireDoneWants() {
        // A durable want is done only when its slots are on disk; any other want is done once they
        // are in memory.
        wants.removeAll { want -> want.slots.all { if (want.durable) it in durableDone else it in cache } }
    }

    internal companion object {
        /**
         * 1,048,576 bytes.
         */
        const val BLOCK_SIZE: Int = 1 shl 20
        /**
         * 4,194,304 bytes, four blocks.
         */
        const val DEFAULT_READ_AHEAD: Long = 4L * BLOCK_SIZE
    }
}
