/*
 * A private callable whose suspending invoke does nothing and returns at once.
 */
package io.github.quasaza.pikpak

private class BlockCacheAwaitSlot3Lambda2 { suspend operator fun invoke() {} }
