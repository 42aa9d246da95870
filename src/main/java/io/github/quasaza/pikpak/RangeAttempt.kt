package io.github.quasaza.pikpak

/**
 * What one range request got, handed to a file handle's `onRangeAttempt` once it ends: the
 * [offset] and [length] asked (null: to the end), the bytes [delivered], the length the host
 * [announced], whether the body stopped at the end of the file before [length]
 * ([clippedAtEof]), and the [error] that ended it, null when it did not fail.
 */
public data class RangeAttempt(
    val url: String,
    val offset: Long,
    val length: Long?,
    val delivered: Long,
    val announced: Long?,
    val clippedAtEof: Boolean,
    val error: Throwable?,
)
