/*
 * Tests BlockCache end to end through real HTTP ranges served from a temporary folder. Each test
 * builds caches from one client and a shared on-disk store, and records in fetched the offset of
 * every range the host was asked for. From that record the tests check reads, seeks, fetch order,
 * warm and durable storage, the hold on background work, and how a failure surfaces.
 */
package io.github.quasaza.pikpak

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

class BlockCacheTest {
    private val block = BlockCache.BLOCK_SIZE.toLong()
    /**
     * Three full blocks plus 500,000 bytes, so the file has four slots and a short last one.
     */
    private val fixture = Fixture(3 * BlockCache.BLOCK_SIZE + 500_000)
    private val client = PikPakClient()
    private val store = BlockStore(Files.createTempDirectory("pikpak-store"))
    /**
     * Synchronized because range attempts are reported from pump coroutines on IO threads.
     */
    private val fetched = Collections.synchronizedList(ArrayList<Long>())

    @AfterTest
    fun close() {
        client.close()
        fixture.close()
    }

    private fun fileCache(
        client: PikPakClient = this.client,
        detail: FileDetail = fixture.detail(),
        budget: Int = 2,
    ): PikPakFileCache {
        val handle = client.fileHandle(detail, onRangeAttempt = { fetched += it.offset })
        // Every cache built here uses the key "file", so caches in one test share the blocks
        // stored in store.
        return client.fileCache(handle, handle.streamSize!!, "file", store, budget, Dispatchers.IO)
    }

    private fun PikPakFileCache.reader(role: StreamRole = StreamRole.FOREGROUND, owns: Boolean = false) =
        PikPakStreamReader(cache, owns, role)

    private suspend fun PikPakStreamReader.readAll(): ByteArray {
        val out = ByteArrayOutputStream()
        // Smaller than a block, so readAll reads each block over several calls.
        val buffer = ByteArray(100_000)
        while (true) {
            val n = read(buffer, 0, buffer.size)
            if (n < 0) return out.toByteArray()
            out.write(buffer, 0, n)
        }
    }

    @Test
    fun readsToTheEndSeeksAndAnOwningReaderClosesTheCache() = timed {
        val fileCache = fileCache()
        val reader = fileCache.reader(owns = true)
        assertContentEquals(fixture.bytes, reader.readAll())
        // After the end, a read keeps returning -1.
        assertEquals(-1, reader.read(ByteArray(10), 0, 10))
        reader.seekTo(block + 5)
        val buffer = ByteArray(100)
        assertEquals(100, reader.read(buffer, 0, 100))
        assertContentEquals(fixture.bytes.copyOfRange(block.toInt() + 5, block.toInt() + 105), buffer)
        // Position is block + 5 + 100.
        assertEquals(block + 105, reader.position)
        reader.close()
        // The owning reader closed the cache, so a new reader's read fails the closed check.
        assertFailsWith<IllegalStateException> { fileCache.reader().read(buffer, 0, 1) }
    }

    @Test
    fun urgentCursorThenReadAheadDecideWhatIsFetchedFirst() = timed {
        val fileCache = fileCache(budget = 1)
        // A foreground reader on another cache of the client holds this one while its cursors are set.
        val other = client.fileCache(client.fileHandle(fixture.detail()), block, "other", store, 1, Dispatchers.IO)
        val holder = other.reader()
        // At position 0 with a one-block read-ahead, the window covers slots 0 and 1.
        val first = fileCache.reader(StreamRole.BACKGROUND).apply { setReadAheadLimit(block) }
        val second = fileCache.reader(StreamRole.BACKGROUND).apply { setReadAheadLimit(0) }
        second.seekTo(2 * block)
        // Urgent, so its slot 2 goes before the first reader's slots.
        second.urgent = true
        holder.close()
        // With one worker, the order is slot 2 for the urgent cursor, then slots 0 and 1 from the
        // first cursor's window; the seek to block then finds slot 1 already fetched.
        second.read(ByteArray(1), 0, 1)
        first.read(ByteArray(1), 0, 1)
        first.seekTo(block)
        first.read(ByteArray(1), 0, 1)
        assertEquals(listOf(2 * block, 0, block), fetched)
    }

    @Test
    fun warmedRangesReadWithoutTheHost() = timed {
        val fileCache = fileCache()
        fileCache.warm(listOf(0L..10L, 3 * block..3 * block + 10))
        // The host is gone, so the reads below can only be served from the blocks the warm left in
        // memory.
        fixture.close()
        val reader = fileCache.reader().apply { setReadAheadLimit(0) }
        val buffer = ByteArray(11)
        reader.read(buffer, 0, 11)
        assertContentEquals(fixture.bytes.copyOfRange(0, 11), buffer)
        reader.seekTo(3 * block)
        reader.read(buffer, 0, 11)
        assertContentEquals(fixture.bytes.copyOfRange(3 * block.toInt(), 3 * block.toInt() + 11), buffer)
    }

    @Test
    fun durableWarmStoresBlocksForALaterCache() = timed {
        val whole = listOf(0L until fixture.bytes.size)
        fileCache().use { fileCache ->
            // Block 0 is in memory first: the durable warm writes it without fetching it again.
            fileCache.reader().apply { setReadAheadLimit(0) }.read(ByteArray(1), 0, 1)
            fileCache.warm(whole, durable = true)
        }
        // Each slot was asked of the host exactly once, including slot 0, which was read before
        // the durable warm.
        assertEquals(listOf(0, block, 2 * block, 3 * block), fetched.sorted())
        assertEquals(emptyList(), store.missing("file", whole))
        fixture.close()
        // A new client with the host closed can read the whole file only from the block store.
        PikPakClient().use { later -> assertContentEquals(fixture.bytes, fileCache(later).reader(owns = true).readAll()) }
    }

    @Test
    fun backgroundWarmWaitsForAForegroundReaderOfTheClient() = timed {
        val reader = fileCache().reader()
        // The warm runs on a second cache of the same client, while the first cache's foreground
        // reader is open.
        val warm = async(Dispatchers.IO) { fileCache().warm(listOf(0L..10L)) }
        // Half a second in which the warm must not finish.
        delay(500)
        assertFalse(warm.isCompleted)
        reader.close()
        warm.await()
    }

    @Test
    fun aFailedFetchSurfacesFromWarmAndRead() = timed {
        // No such file on the host, so every range gets a 404.
        val fileCache = fileCache(detail = fixture.detail(url = fixture.host.url("gone.bin")))
        assertEquals(404, assertFailsWith<PikPakException> { fileCache.warm(listOf(0L..10L)) }.httpStatus)
        val reader = fileCache.reader()
        // The read gets the same failure, which the warm's failed fetch left on slot 0.
        assertEquals(404, assertFailsWith<PikPakException> { reader.read(ByteArray(10), 0, 10) }.httpStatus)
    }
}
