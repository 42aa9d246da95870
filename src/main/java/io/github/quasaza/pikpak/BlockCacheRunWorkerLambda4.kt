/*
 * Yields true when the value differs from the seen value captured at construction.
 */
package io.github.quasaza.pikpak

private class BlockCacheRunWorkerLambda4(private val seen: Long) { suspend operator fun invoke(it: Long): Boolean = it != seen }
