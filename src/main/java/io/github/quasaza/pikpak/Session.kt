package io.github.quasaza.pikpak

import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * PikPak OAuth session.
 *
 * **Secrets.** [accessToken] and [refreshToken] are bearer secrets, so
 * [toString] leaves them out.
 */
@Serializable
public data class Session(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    /** PikPak user id ("sub" claim). */
    val sub: String,
    /** Unix timestamp (seconds) at which [accessToken] expires. */
    @SerialName("expires_at") val expiresAt: Long,
) {
    /**
     * The generated data-class toString would print every property, including both tokens; this
     * override keeps them out of logs, while equals, hashCode and copy still use them.
     */
    override fun toString(): String = "Session(sub=$sub, expiresAt=$expiresAt)"
}

/** True while [Session.accessToken] is non-empty and not yet expired. */
public fun Session.isUsable(): Boolean =
    accessToken.isNotEmpty() && expiresAt > Clock.System.now().epochSeconds
