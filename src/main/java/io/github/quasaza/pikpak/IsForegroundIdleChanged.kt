/*
 * Returns true when the new Long pair differs by value from the seen one.
 */
package io.github.quasaza.pikpak

private fun isForegroundIdleChanged(seen: Pair<Long, Long>, it: Pair<Long, Long>) =
    it != seen
