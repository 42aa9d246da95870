/*
 * Reads one stream from a BlockCache through a cursor opened at construction, and times seeks:
 * seekTo records a target and a monotonic mark, and the first later read starting at that target
 * that returns bytes stores the elapsed time. Close releases the cursor, and closes the cache only
 * when ownsCache is set.
 */
package io.github.quasaza.pikpak

import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

public class PikPakStreamReader(
    private val cache: BlockCache,
    private val ownsCache: Boolean,
    initialRole: StreamRole
) : AutoCloseable {
    private val cursor = cache.openCursor(initialRole)

    @Volatile
    private var seekTarget: Long = -1L
    @Volatile
    private var seekMark: TimeMark? = null
    @Volatile
    private var lastSeekLatency: Duration? = null

    public var urgent: Boolean
        get() = cursor.urgent
        set(value) {
            cache.setUrgent(cursor, value)
        }

    public fun setReadAheadLimit(value: Long) {
        cache.setReadAhead(cursor, value)
    }

    public val position: Long
        get() = cursor.position

    public suspend fun seekTo(position: Long) {
        require(position >= 0) { "position must be >= 0, got $position" }
        // Seeking to the current position returns early and starts no timing.
        if (position == cursor.position) return
        seekTarget = position
        seekMark = TimeSource.Monotonic.markNow()
        cache.seek(cursor, position)
    }

    public suspend fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val pos = cursor.position  // position BEFORE read — bytes are FROM pos, not after
        val n = cache.read(cursor, buffer, offset, length)
        // Stop the clock only on the first read that starts at seekTarget AND returned ≥1 byte.
        if (n > 0 && seekTarget == pos) {
            seekMark?.let { lastSeekLatency = it.elapsedNow() }
            // No valid position equals -1, so later reads leave the measured latency alone.
            seekTarget = -1L
            seekMark = null
        }
        return n
    }

    override fun close() {
        cache.closeCursor(cursor)
        if (ownsCache) cache.close()
    }

    public companion object
}
