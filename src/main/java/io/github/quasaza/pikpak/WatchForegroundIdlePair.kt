/*
 * Packs two Long values into a Pair, with r first and e second.
 */
package io.github.quasaza.pikpak

private fun watchForegroundIdlePair(r: Long, e: Long) = r to e
