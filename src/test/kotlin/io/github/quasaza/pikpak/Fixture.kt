/*
 * Serves a file of random bytes over HTTP from a temporary folder and builds the drive's
 * FileDetail reply pointing at it, so tests can read through a real download URL. detail can point
 * at another URL or add media entries, and close stops the host.
 */
package io.github.quasaza.pikpak

import java.nio.file.Files
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import stubs.DownloadHost

/** The download host's stand-in serving one file of random bytes, and the drive's reply for it. */
class Fixture(size: Int) : AutoCloseable {
    /**
     * The size seeds the generator, so a given size always gives the same bytes.
     */
    val bytes: ByteArray = Random(size).nextBytes(size)
    val host = DownloadHost(Files.createTempDirectory("pikpak-host").also { Files.write(it.resolve("file.bin"), bytes) })

    /**
     * The JSON carries a key FileDetail does not have, which is why the decoder ignores unknown
     * keys.
     */
    fun detail(url: String = host.url("file.bin"), medias: String = "[]"): FileDetail =
        Json { ignoreUnknownKeys = true }.decodeFromString(
            """{"id":"f1","parent_id":"p","name":"file.bin","size":"${bytes.size}","kind":"drive#file",
               "links":{"application/octet-stream":{"url":"$url","expire":""}},"medias":$medias}""",
        )

    override fun close(): Unit = host.close()
}

/** Runs [body], failing instead of hanging when it does not end. */
fun timed(body: suspend CoroutineScope.() -> Unit): Unit = runBlocking { withTimeout(30.seconds, body) }
