/*
 * Tests whether a value differs from the one currently held in the shared seen reference.
 */
package io.github.quasaza.pikpak

import kotlin.jvm.internal.Ref

private class BlockCacheAwaitWarmedLambda(private val seen: Ref.LongRef) {
    suspend operator fun invoke(value: Long): Boolean = value != seen.element
}
