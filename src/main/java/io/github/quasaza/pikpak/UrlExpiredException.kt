package io.github.quasaza.pikpak

/**
 * A signed URL was rejected by the server as expired or revoked.
 */
class UrlExpiredException(
    /** The URL that was rejected. */
    private val url: String?,
    /** HTTP status that was seen. */
    httpStatus: Int,
    headers: Map<String, List<String>>,
    rawBody: String?,
) : PikPakException(
    -1,
    "signed URL rejected with HTTP $httpStatus (expired or revoked)",
    url = url,
    httpStatus = httpStatus,
    responseHeaders = headers,
    rawBody = rawBody,
)
