/*
 * Reads byte ranges of one signed URL and reports how each request ended. launchPump starts a
 * coroutine that copies a range into a ByteChannel; the reader on the other end sees the end of
 * the body as a closed channel, and a failure as a cancelled channel whose cause it finds in the
 * shared PumpFailure. Every pump, whether it succeeds, fails or is cancelled, hands a RangeAttempt
 * to onRangeAttempt once.
 */
package io.github.quasaza.pikpak

import io.ktor.utils.io.ByteChannel
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Ranged reads of one signed [url], each reported to [onRangeAttempt] once it ends. */
internal class RangeReader(
    val client: PikPakClient,
    private val url: String,
    private val onRangeAttempt: ((RangeAttempt) -> Unit)?,
) {
    /** The host accepted the connection but sent no headers within [deadline]. */
    class UnresponsiveHost(deadline: Duration) :
        PikPakException(-1, "download host sent no response within $deadline")

    /** Where a pump leaves the error it died of, for readWithPump to rethrow. */
    class PumpFailure {
        /**
         * Written by the pump's coroutine and read by the reader, which can run on another thread.
         */
        @Volatile
        var cause: Throwable? = null
    }

    /** True when the host announces fewer bytes than [remaining]: the file ends first. */
    fun endsBeforeRequested(stream: PikPakClient.RangeStream, offset: Long, remaining: Long?): Boolean {
        // Without an announced length, nothing shows that the file ends early.
        val announced = stream.contentLength ?: return false
        // Asking for 1,000 bytes when the host announces 600 gives true.
        return remaining != null && announced < remaining
    }

    /**
     * Pumps [length] bytes from [start] into [channel] and closes it at the end of the body. On
     * failure the cause goes into [pump] before the channel is cancelled, so the reader that
     * wakes finds it there.
     */
    fun CoroutineScope.launchPump(
        channel: ByteChannel,
        pump: PumpFailure,
        start: Long,
        length: Long?,
        priority: Int,
    ): Job = launch {
        // Ref holders let pumpStream update these values in place, and the finally block below
        // reads what it left in them.
        val offset = Ref.LongRef().apply { element = start }
        val remaining = Ref.ObjectRef<Long?>().apply { element = length }
        val announced = Ref.ObjectRef<Long?>()
        val clippedAtEof = Ref.BooleanRef()
        val delivered = Ref.LongRef()
        val recorder = RangeAttemptRecorder(url, start, length)
        try {
            pumpStream(url, offset, remaining, recorder, announced, clippedAtEof, delivered, channel)
            // Closing after the flush lets the reader drain the last bytes before it sees the end.
            channel.flushAndClose()
        } catch (t: Throwable) {
            // Cancelled because the reader is done with the range: nothing failed.
            if (!isActive) throw t
            // Set before the channel is cancelled, so a reader woken by the cancellation already
            // finds the cause.
            pump.cause = t
            channel.cancel(t)
        } finally {
            // Runs on every exit. The error is whatever pump.cause holds, so a pump cancelled
            // because the reader was done reports no error.
            onRangeAttempt?.invoke(recorder.attempt(announced.element, clippedAtEof.element, pump.cause))
        }
    }

    companion object {
        /** How long a host may take to send the headers of a range. */
        val FIRST_RESPONSE_DEADLINE: Duration = 30.seconds

        /** How long a body may go without a byte before the read fails. */
        val BODY_SILENCE: Duration = 30.seconds
    }
}
