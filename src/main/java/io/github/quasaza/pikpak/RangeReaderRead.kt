package io.github.quasaza.pikpak

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope

/**
 * Run [block] reading a byte pump fetching from [start] (for at most [length]
 * bytes), served back as a channel.
 *
 * After [block] finishes, the pump is cancelled and the channel is cancelled,
 * so remaining bytes are never copied.
 */
internal suspend fun <T> RangeReader.readWithPump(
    start: Long,
    length: Long?,
    priority: Int,
    block: suspend (ByteReadChannel) -> T,
): T = coroutineScope {
    // With autoFlush, each pump write reaches block without an explicit flush.
    val channel = ByteChannel(autoFlush = true)
    // Holds the exception the pump failed with; null while it has not failed.
    val pump = RangeReader.PumpFailure()
    val pumping = launchPump(channel, pump, start, length, priority)
    try {
        val result = block(channel)
        // A pump can fail by closing the channel before the block gets there:
        // the reader then sees plain EOF. Rethrowing keeps a short read from
        // passing as a complete one.
        pump.cause?.let { throw it }
        result
    } catch (t: Throwable) {
        // A pump death cancels the block's read first, and the block's
        // exception must not shadow the error that killed the range.
        pump.cause?.takeIf { it !== t }?.let { throw it }
        throw t
    } finally {
        // The pump stops first; cancelling rather than closing the channel then drops unread bytes
        // and fails any pending write.
        pumping.cancel()
        channel.cancel(CancellationException("read block finished"))
    }
}
