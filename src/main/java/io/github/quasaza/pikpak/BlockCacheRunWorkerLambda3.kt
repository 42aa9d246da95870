/*
 * Suspending pass-through that returns its Boolean argument unchanged.
 */
package io.github.quasaza.pikpak

private class BlockCacheRunWorkerLambda3 { suspend operator fun invoke(it: Boolean): Boolean = it }
