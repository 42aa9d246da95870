/*
 * Small parsers for signed download links: one reads an expiry value given as Unix seconds or as
 * an ISO-8601 time, and one pulls a decoded parameter from a URL's query.
 */
package io.github.quasaza.pikpak

import java.net.URI
import java.net.URLDecoder
import kotlin.time.Instant

/** An expiry as Unix seconds or an ISO-8601 time; null when [value] is neither. */
internal fun parseExpiry(value: String?): Instant? {
    if (value.isNullOrBlank()) return null
    // Numeric text is taken as seconds since the epoch; anything else is tried as ISO-8601.
    return value.toLongOrNull()?.let { Instant.fromEpochSeconds(it) } ?: Instant.parseOrNull(value)
}

/** The decoded value of the first [name] parameter in [url]'s query; null when there is none. */
internal fun queryParam(url: String, name: String): String? {
    // A URL that does not parse, or has no query, gives null.
    val query = runCatching { URI(url).rawQuery }.getOrNull() ?: return null
    // Only the first '=' splits a pair, so "a=b=c" gives the value "b=c"; a key with no '=' gives
    // "".
    return query.split('&')
        .map { it.split('=', limit = 2) }
        .firstOrNull { URLDecoder.decode(it[0], Charsets.UTF_8) == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }
}
