/*
 * Checks the model types' derived values and their JSON decoding: quota arithmetic, partial
 * replies, session usability, link expiry, filters and hex. Every reply goes through the one
 * `json` instance, which ignores unknown keys, so extra fields such as `"extra":1` decode without
 * error.
 */
package io.github.quasaza.pikpak

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.json.Json

class ModelsTest {
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun quotasKeepTheirRules() {
        // Remaining is limit minus usage, so 5 - 2 gives 3, while usage past the limit (7 of 5)
        // gives 0 instead of -2.
        assertEquals(3, CountQuota(limit = "5", usage = "2").remaining)
        assertEquals(0, CountQuota(limit = "5", usage = "7").remaining)
        assertNull(CountQuota(limit = "5", isUnlimited = true).remaining)
        // A limit of -1 counts as unlimited and a limit that won't parse as a number gives null
        // too, the same as an explicit unlimited flag.
        assertNull(CountQuota(limit = "-1").remaining)
        assertNull(CountQuota(limit = "many").remaining)
        // An empty object must still decode, because every quota falls back to a default whose
        // remaining is null.
        assertNull(json.decodeFromString<CountQuotas>("{}").cloudDownload.remaining)
        assertEquals(0, TransferAllowance(limitBytes = 100, usedBytes = 150).remainingBytes)
    }

    @Test
    fun repliesWithKeysMissingDecode() {
        assertEquals(DecompressProgress(), json.decodeFromString("{}"))
        assertEquals(DecompressTask(taskId = "t"), json.decodeFromString("""{"task_id":"t"}"""))
        assertEquals(CreatedShare(shareId = "s"), json.decodeFromString("""{"share_id":"s","extra":1}"""))
        val page = json.decodeFromString<EventPage>("""{"events":[{"type":"upload","file_id":"f1"}]}""")
        assertEquals("", page.nextPageToken)
        assertEquals(DriveEvent(type = "upload", fileId = "f1"), page.events.single())
        // Built by position, so its fields are in declaration order; encoding and then decoding
        // must give back an equal value.
        val upload = UploadSession("f", 10, 5, "u", "b", "e", "k", "id", "secret", "token", "2030")
        assertEquals(upload, json.decodeFromString(json.encodeToString(upload)))
    }

    @Test
    fun sessionIsUsableUntilExpiryAndHidesTokens() {
        val now = Clock.System.now().epochSeconds
        val session = Session("access-token", "refresh-token", "user", now + 3600)
        assertTrue(session.isUsable())
        assertFalse(session.copy(expiresAt = now - 1).isUsable())
        assertFalse(session.copy(accessToken = "").isUsable())
        // Both token strings contain "token", so a leak of either one into toString fails this
        // check.
        assertFalse("token" in session.toString())
    }

    @Test
    fun downloadLinkExpiresFromFieldThenUrl() {
        assertEquals(Instant.parse("2030-01-02T03:04:05Z"), DownloadLink(expire = "2030-01-02T03:04:05Z").expiresAt)
        // The url's `expire` query value (Unix seconds) is used when the `expire` field, here
        // "soon", doesn't parse; with neither parsing the result is null.
        val signed = DownloadLink(url = "https://host/f?a=1&expire=1900000000", expire = "soon")
        assertEquals(Instant.fromEpochSeconds(1900000000), signed.expiresAt)
        assertNull(DownloadLink(url = "https://host/f?expire=never", expire = "").expiresAt)
    }

    @Test
    fun filtersAndHex() {
        assertEquals("""{"eq":"drive#folder"}""", FileFilter.kind("drive#folder").second.toString())
        assertEquals("""{"eq":true}""", FileFilter.trashed(true).second.toString())
        // Each byte becomes two lowercase digits read as unsigned: 0 gives 00, 0x3c gives 3c, and
        // -1 gives ff.
        assertEquals("003cff", byteArrayOf(0, 0x3c, -1).toHex())
    }
}
