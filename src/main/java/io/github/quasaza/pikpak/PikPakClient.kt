/*
 * Wraps a Ktor CIO client that the block caches read ranges through, and holds the state that all
 * of its caches share. streamRangeFromUrl sends one ranged GET, turns a non-2xx answer into an
 * exception carrying the status, headers and body, and otherwise hands the still-open body channel
 * to a callback. The foregroundStreams count ties together the caches built from this client;
 * close shuts down the HTTP client under all of them.
 */
package io.github.quasaza.pikpak

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.contentLength
import io.ktor.util.toMap
import io.ktor.utils.io.ByteReadChannel
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Entry point of the library: it reads drive files over their signed download links and builds
 * the block caches that stream them. Every cache built from one client shares its
 * [foregroundStreams], so background prefetching waits while someone elsewhere waits for bytes.
 */
public class PikPakClient(
    // The engine's own request timeout would cut long bodies; RangeReader watches silence itself.
    private val http: HttpClient = HttpClient(CIO) { engine { requestTimeout = 0 } },
) : AutoCloseable {
    /** How many foreground streams and warms the caches of this client have open. */
    internal val foregroundStreams: MutableStateFlow<Int> = MutableStateFlow(0)

    // Shared by every range read of this client.
    internal val hostHealth: HostHealth = HostHealth()

    /**
     * GETs [length] bytes of [url] from [offset] (to the end when null) and runs [block] on the
     * body while the response is open. A 403 or 410 means the signed url expired or was revoked.
     */
    internal suspend fun <T> streamRangeFromUrl(
        url: String,
        offset: Long,
        length: Long?,
        block: suspend (RangeStream) -> T,
    ): T = http.prepareGet(url) {
        // The end is inclusive. Offset 100 with length 50 sends "bytes=100-149"; a null length
        // sends "bytes=100-", meaning to the end.
        header(HttpHeaders.Range, "bytes=$offset-${length?.let { offset + it - 1 } ?: ""}")
    }.execute { response ->
        val status = response.status.value
        // Any non-2xx status fails here, before the block runs.
        if (status !in 200..299) {
            val headers = response.headers.toMap()
            // Reading the error body may itself fail; the exception then carries null instead.
            val body = runCatching { response.bodyAsText() }.getOrNull()
            if (status == 403 || status == 410) throw UrlExpiredException(url, status, headers, body)
            // The drive gave no error code of its own, so status is -1 and the HTTP status goes in
            // httpStatus.
            throw PikPakException(
                status = -1,
                message = "HTTP $status for range $offset+${length ?: "end"}",
                url = url,
                httpStatus = status,
                responseHeaders = headers,
                rawBody = body,
            )
        }
        // The channel is read inside execute, so it is only valid while block runs.
        block(RangeStream(response.contentLength(), response.bodyAsChannel()))
    }

    // Closes the engine that every cache of this client reads through.
    override fun close(): Unit = http.close()

    /** A ranged response's announced length and its body. */
    internal class RangeStream(val contentLength: Long?, val channel: ByteReadChannel)

    /** When each download host last answered, so a silent host can be told from a slow file. */
    internal class HostHealth {
        // Fetches of several caches record answers at once, so the map must be concurrent.
        private val lastAnswer = ConcurrentHashMap<String, TimeMark>()

        fun answered(url: String) {
            // A URL with no parsable host is not recorded.
            val host = runCatching { URI(url).host }.getOrNull() ?: return
            lastAnswer[host] = TimeSource.Monotonic.markNow()
        }
    }
}
