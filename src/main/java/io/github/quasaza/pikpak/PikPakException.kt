package io.github.quasaza.pikpak

/**
 * Base of every error this library throws. [status] is the drive's own error code (-1 when the
 * failure is not one the drive numbered); an HTTP failure also keeps what the host answered, so a
 * caller can tell an expired link or a missing file from a dead connection.
 */
public open class PikPakException(
    public val status: Int,
    message: String,
    cause: Throwable? = null,
    // Taken but not kept as a property, so subclasses stay free to hold their own `url`.
    @Suppress("UNUSED_PARAMETER") url: String? = null,
    public val httpStatus: Int? = null,
    public val responseHeaders: Map<String, List<String>> = emptyMap(),
    public val rawBody: String? = null,
) : Exception(message, cause)
