/*
 * Reads byte ranges of a 300,000-byte fixture through file handles and checks the bytes returned
 * and every RangeAttempt the handle reports. Each test builds its handles with `handle()`, and
 * `close()` shuts the client and fixture after every test. The attempt list is synchronized so
 * that the callback can add to it from any thread.
 */
package io.github.quasaza.pikpak

import io.ktor.utils.io.toByteArray
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class RangeReadTest {
    private val fixture = Fixture(300_000)
    private val client = PikPakClient()
    /**
     * Holds one entry for each range request, in order, so tests can check how many requests were
     * made.
     */
    private val attempts = Collections.synchronizedList(ArrayList<RangeAttempt>())

    @AfterTest
    fun close() {
        client.close()
        fixture.close()
    }

    private fun handle(detail: FileDetail = fixture.detail(), mediaId: String? = null) =
        client.fileHandle(detail, mediaId, onRangeAttempt = { attempts += it })

    /**
     * Collects the whole channel into an array, so the result holds every byte that the range
     * delivered.
     */
    private suspend fun PikPakFileHandle.bytes(start: Long, length: Long?) = readRange(start, length, 0) { it.toByteArray() }

    @Test
    fun readsFromAnyOffsetAndReportsEachAttempt() = timed {
        val handle = handle()
        assertContentEquals(fixture.bytes.copyOfRange(1000, 6000), handle.bytes(1000, 5000))
        assertContentEquals(fixture.bytes.copyOfRange(299_000, 300_000), handle.bytes(299_000, 5000))
        val url = fixture.host.url("file.bin")
        assertEquals(RangeAttempt(url, 1000, 5000, 5000, 5000, false, null), attempts[0])
        // The second read asked for 5000 bytes but only 1000 remained after offset 299,000, so
        // both counts are 1000 and the flag is true.
        assertEquals(RangeAttempt(url, 299_000, 5000, 1000, 1000, true, null), attempts[1])
    }

    @Test
    fun mediaIdReadsThatMediasLinkAndNeverTheOctetStream() = timed {
        val medias = """[{"media_id":"m1","link":{"url":"${fixture.host.url("file.bin")}"}},{"media_id":"m2","link":{"url":" "}}]"""
        // The detail's own url points to other.bin, so getting file.bin's bytes proves that the
        // `m1` link was read.
        val detail = fixture.detail(url = fixture.host.url("other.bin"), medias = medias)
        assertContentEquals(fixture.bytes.copyOfRange(0, 10), handle(detail, "m1").bytes(0, 10))
        // `m2` has a blank url and `m3` doesn't exist; both fail without an HTTP status, and the
        // single recorded attempt shows that neither one fell back to another url.
        for (mediaId in listOf("m2", "m3")) {
            assertNull(assertFailsWith<PikPakException> { handle(detail, mediaId).bytes(0, 10) }.httpStatus)
        }
        assertEquals(1, attempts.size)
    }

    @Test
    fun expiredAndMissingLinksFailWithTheirErrors() = timed {
        // `expire = 1` lies long in the past, so the host answers 403, which surfaces as
        // UrlExpiredException.
        val expired = handle(fixture.detail(url = fixture.host.url("file.bin", expire = 1)))
        assertEquals(403, assertFailsWith<UrlExpiredException> { expired.bytes(0, 10) }.httpStatus)
        // The block reads to the end of the channel: the pump's error must win over an empty read.
        val missing = handle(fixture.detail(url = fixture.host.url("gone.bin")))
        assertEquals(404, assertFailsWith<PikPakException> { missing.bytes(0, null) }.httpStatus)
        assertEquals(404, (attempts.last().error as PikPakException).httpStatus)
    }
}
