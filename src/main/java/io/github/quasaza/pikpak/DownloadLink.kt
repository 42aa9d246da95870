package io.github.quasaza.pikpak

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any of them still decodes.
 */
@Serializable
data class DownloadLink(
    val url: String = "",
    val token: String = "",
    val expire: String = "",
) {
    // Falls back to the "expire" query parameter of the URL when the field can't be parsed.
    val expiresAt: Instant?
        get() = parseExpiry(expire) ?: parseExpiry(queryParam(url, "expire"))
}
