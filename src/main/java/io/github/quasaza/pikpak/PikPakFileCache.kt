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
