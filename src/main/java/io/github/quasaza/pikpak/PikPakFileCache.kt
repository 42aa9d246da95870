package io.github.quasaza.pikpak

import kotlin.coroutines.CoroutineContext

/**
 * Wraps a BlockCache over source that shares this client's foregroundStreams with every cache
 * built here.
 */
public fun PikPakClient.fileCache(
    source: RangeSource,
    size: Long,
    storeKey: String,
    blockStore: BlockStore,
    connectionBudget: Int,
    coroutineContext: CoroutineContext
): PikPakFileCache = PikPakFileCache(
    BlockCache(
        source,
        size,
        connectionBudget,
        coroutineContext,
        foregroundStreams,
        blockStore,
        storeKey
    )
)

/** One file's [BlockCache]: open readers on [cache], warm ranges ahead of them, close when done. */
public class PikPakFileCache internal constructor(public val cache: BlockCache) : AutoCloseable {
    /**
     * Returns once the blocks covering [ranges] are in memory; when [durable], once they are
     * also written to the block store, so a later cache with the same key reads them from disk.
     * [priority] orders warms (higher first); by default a foreground warm goes first.
     */
    public suspend fun warm(
        ranges: List<LongRange>,
        durable: Boolean = false,
        role: StreamRole = StreamRole.BACKGROUND,
        priority: Int? = null,
    ): Unit = cache.warmBlocks(durable, ranges, priority, role)

    override fun close(): Unit = cache.close()
}
