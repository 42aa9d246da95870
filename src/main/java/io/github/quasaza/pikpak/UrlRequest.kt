package io.github.quasaza.pikpak

/**
 * State of a request for a signed object-storage URL.
 */
sealed interface UrlRequest {
    /** Nothing asked yet. */
    data object Initial : UrlRequest
    /** The previous URL expired. */
    data class Expired(private val previous: String) : UrlRequest
    /** The previous URL was rejected with the given HTTP status. */
    data class Rejected(private val previous: String, private val status: Int) : UrlRequest
    /** The previous URL got no usable response. */
    data class Unresponsive(private val previous: String) : UrlRequest
}
