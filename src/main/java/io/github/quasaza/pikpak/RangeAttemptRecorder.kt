/*
 * Tallies the body bytes of one range request and, once it ends, builds the RangeAttempt reported
 * for it. A pump calls headersReceived when a response arrives, record for each chunk it passes
 * on, and attempt exactly once at the end.
 */
package io.github.quasaza.pikpak

/** Counts what one range request got from its host, and makes the [RangeAttempt] that reports it. */
internal class RangeAttemptRecorder(
    private val url: String,
    private val offset: Long,
    private val length: Long?,
) {
    /** What a retrying layer below would count; none is installed, so nothing moves it. */
    val retries: Retries = Retries()

    /**
     * The bytes of the current response's body only.
     */
    private var received = 0L

    /** A response's headers came: only the body that follows them counts. */
    fun headersReceived() {
        // Zeroed here, so bytes of an earlier response to the same range are not counted again.
        received = 0
    }

    fun record(n: Int) {
        received += n
    }

    /**
     * Delivered is whatever record has added since the last headersReceived.
     */
    fun attempt(announced: Long?, clippedAtEof: Boolean, error: Throwable?): RangeAttempt =
        RangeAttempt(url, offset, length, received, announced, clippedAtEof, error)

    class Retries {
        /** Statuses the host answered with while the layer below retried. */
        val statuses: Int = 0
    }
}
