/*
 * Deserializes one count quota whose numbers arrive as strings and computes how many uses remain.
 */
package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CountQuota(
    val limit: String = "-1",
    val usage: String = "0",
    @SerialName("is_unlimited") val isUnlimited: Boolean = false,
    val complimentary: String = "0",
) {
    /**
     * Null means unlimited or an unparseable limit; unparseable usage counts as 0, and limit "5"
     * with usage "7" gives 0, not -2.
     */
    public val remaining: Int?
        get() {
            val lim = limit.toIntOrNull() ?: return null
            if (isUnlimited || lim < 0) return null
            val used = usage.toIntOrNull() ?: 0
            return (lim - used).coerceAtLeast(0)
        }
}
