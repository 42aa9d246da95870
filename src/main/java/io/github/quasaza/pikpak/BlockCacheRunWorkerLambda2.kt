/*
 * Yields true when r differs from the captured seen value or count is zero.
 */
package io.github.quasaza.pikpak

private class BlockCacheRunWorkerLambda2(private val seen: Long) {
    suspend operator fun invoke(r: Long, count: Int): Boolean = r != seen || count == 0
}
