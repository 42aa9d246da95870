// A short caller of the library: reads the file that a drive API reply (one FileDetail as JSON)
// links to, through fileHandle, fileCache and PikPakStreamReader, and prints its SHA-256.
package example

import io.github.quasaza.pikpak.BlockStore
import io.github.quasaza.pikpak.FileDetail
import io.github.quasaza.pikpak.PikPakClient
import io.github.quasaza.pikpak.PikPakStreamReader
import io.github.quasaza.pikpak.StreamRole
import io.github.quasaza.pikpak.fileCache
import io.github.quasaza.pikpak.fileHandle
import io.github.quasaza.pikpak.toHex
import java.io.File
import java.nio.file.Paths
import java.security.MessageDigest
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** Arguments: the FileDetail JSON file, and the folder of the block store. */
public fun main(args: Array<String>) {
    try {
        // Keys in the reply that FileDetail does not declare are skipped instead of failing the
        // decode.
        val detail = Json { ignoreUnknownKeys = true }.decodeFromString<FileDetail>(File(args[0]).readText())
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        // Closing the client at the end of the block also shuts down the HTTP engine the cache
        // fetched through.
        PikPakClient().use { client ->
            val handle = client.fileHandle(detail)
            val store = BlockStore(Paths.get(args[1]))
            // Four workers fetch blocks at once on the IO dispatcher; blocks already in the store
            // folder are read from disk instead of the host.
            val cache = client.fileCache(handle, detail.sizeBytes, detail.id, store, 4, Dispatchers.IO)
            // The reader owns the cache, so closing the reader also closes the cache and stops its
            // workers.
            PikPakStreamReader(cache.cache, ownsCache = true, StreamRole.FOREGROUND).use { reader ->
                val buffer = ByteArray(64 * 1024)
                // The reader's read suspends, so the loop runs inside runBlocking.
                runBlocking {
                    while (true) {
                        val n = reader.read(buffer, 0, buffer.size)
                        // A negative count means the end of the file.
                        if (n < 0) break
                        digest.update(buffer, 0, n)
                        total += n
                    }
                }
            }
        }
        // The digest is taken once, after every block has been fed to it.
        println("${detail.name}: $total bytes, SHA-256 ${digest.digest().toHex()}")
    } catch (e: Exception) {
        // Any failure, such as a missing argument or a failed fetch, prints its message and exits
        // with status 1.
        System.err.println("error: ${e.message}")
        exitProcess(1)
    }
}
