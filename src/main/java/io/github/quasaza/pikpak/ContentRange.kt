/*
 * Models a content range: start, inclusive end, and a total size that may be absent.
 */
package io.github.quasaza.pikpak

private data class ContentRange(val start: Long, val endInclusive: Long, val totalSize: Long?)
