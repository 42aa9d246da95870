package io.github.quasaza.pikpak

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * The Ref parameters let the caller read the announced length, EOF clipping and bytes delivered
 * after this returns or throws.
 */
internal suspend fun RangeReader.pumpStream(
    attemptUrl: String,
    offset: Ref.LongRef,
    remaining: Ref.ObjectRef<Long?>,
    attempt: RangeAttemptRecorder,
    announced: Ref.ObjectRef<Long?>,
    clippedAtEof: Ref.BooleanRef,
    delivered: Ref.LongRef,
    sink: ByteWriteChannel,
) {
    coroutineScope {
        // Race a header watchdog against the connect. A remote that accepts the
        // connection then falls silent would otherwise hang this read. The
        // watchdog re-arms while `retries.statuses` keeps moving, so a host that
        // keeps answering with statuses does not trip it.
        val answered = CompletableDeferred<Unit>()
        val deadline = launch {
            var statusesSeen = attempt.retries.statuses
            while (true) {
                delay(RangeReader.FIRST_RESPONSE_DEADLINE)
                if (answered.isCompleted) return@launch
                val statuses = attempt.retries.statuses
                if (statuses == statusesSeen) throw RangeReader.UnresponsiveHost(RangeReader.FIRST_RESPONSE_DEADLINE)
                statusesSeen = statuses // the host said something, it is not dead
            }
        }
        client.streamRangeFromUrl(attemptUrl, offset.element, remaining.element) { stream ->
            answered.complete(Unit)
            // Without this cancel, the scope would wait up to one more FIRST_RESPONSE_DEADLINE for
            // the watchdog to wake and return.
            deadline.cancel()
            attempt.headersReceived()
            // First header back from this host: report it as answering.
            client.hostHealth.answered(attemptUrl)
            announced.element = stream.contentLength
            clippedAtEof.element = endsBeforeRequested(stream, offset.element, remaining.element)
            val buffer = ByteArray(65536)
            while (true) {
                val n = try {
                    // The timeout covers each read, not the whole body, so a slow but steady
                    // stream never trips it.
                    withTimeout(RangeReader.BODY_SILENCE) { stream.channel.readAvailable(buffer, 0, buffer.size) }
                } catch (cause: TimeoutCancellationException) {
                    throw PikPakException(
                        status = -1,
                        message = "stream went silent for ${RangeReader.BODY_SILENCE} after ${delivered.element} bytes",
                        cause = cause,
                    )
                }
                // A result of -1 means end of stream; a zero-byte read just loops again.
                if (n == -1) break
                if (n > 0) {
                    attempt.record(n)
                    sink.writeFully(buffer, 0, n)
                    sink.flush()
                    // Counted only after the flush, so delivered never includes bytes the sink has
                    // not yet taken.
                    delivered.element += n
                }
            }
        }
    }
}
