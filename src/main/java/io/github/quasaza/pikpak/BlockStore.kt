/*
 * Keeps one file per cached block on disk, keyed by cache key and slot, and answers which parts of
 * a set of byte ranges still lack one. The cache reads a block through read before it asks the
 * source, and writes a block through write when a durable warm wants it; missing checks which
 * block files exist without reading them.
 */
package io.github.quasaza.pikpak

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.security.MessageDigest

/**
 * Blocks kept on disk under [directory], so that a later cache with the same key reads them
 * without the host. Each key gets a folder named by its SHA-256, each block a file named by its
 * slot; a block is moved into place whole, so a crash never leaves half of one.
 */
public class BlockStore(private val directory: Path) {
    /** The parts of [ranges] whose blocks are not stored under [key] yet. */
    public fun missing(key: String, ranges: List<LongRange>): List<LongRange> = ranges.flatMap { range ->
        (range.first / BlockCache.BLOCK_SIZE..range.last / BlockCache.BLOCK_SIZE)
            .filter { !Files.exists(file(key, it.toInt())) }
            .map { slot ->
                val start = slot * BlockCache.BLOCK_SIZE
                // Each missing block is clipped to the range. The range 1,048,570..1,048,600 with
                // both blocks missing gives 1,048,570..1,048,575 and 1,048,576..1,048,600.
                maxOf(range.first, start)..minOf(range.last, start + BlockCache.BLOCK_SIZE - 1)
            }
    }

    internal fun read(key: String, slot: Int): ByteArray? =
        try {
            // The whole block comes into memory at once.
            Files.readAllBytes(file(key, slot))
        } catch (_: NoSuchFileException) {
            // A block not stored yet gives null, and BlockCache then fetches it from its source.
            null
        }

    internal fun write(key: String, slot: Int, bytes: ByteArray) {
        val target = file(key, slot)
        Files.createDirectories(target.parent)
        // The temporary file sits in the target's own folder, so the move below stays on one file
        // system and can be atomic.
        val partial = Files.createTempFile(target.parent, "$slot.", ".part")
        Files.write(partial, bytes)
        // REPLACE_EXISTING lets a second write of the same block overwrite the first.
        Files.move(partial, target, ATOMIC_MOVE, REPLACE_EXISTING)
    }

    /**
     * Hashing the key turns any key into a fixed-length hex folder name.
     */
    private fun file(key: String, slot: Int): Path =
        directory.resolve(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).toHex()).resolve("$slot")
}
