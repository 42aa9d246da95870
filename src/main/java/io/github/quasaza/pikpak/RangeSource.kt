package io.github.quasaza.pikpak

import io.ktor.utils.io.ByteReadChannel

/** Where a [BlockCache] fetches bytes from. */
public interface RangeSource {
    /**
     * Runs [block] on the bytes from [start], at most [length] of them (to the end when null);
     * a failure of the fetch surfaces from here, never as a short read. A higher [priority]
     * is more pressing.
     */
    public suspend fun <T> readRange(
        start: Long,
        length: Long?,
        priority: Int,
        block: suspend (ByteReadChannel) -> T,
    ): T
}
