/*
 * Deserializes a byte quota from total_assets and assets, and derives the bytes still available.
 */
package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferAllowance(
    @SerialName("total_assets") val limitBytes: Long = 0,
    @SerialName("assets") val usedBytes: Long = 0,
) {
    /**
     * Clamped at zero, so a limit of 100 with 150 used gives 0.
     */
    val remainingBytes: Long
        get() = (limitBytes - usedBytes).coerceAtLeast(0)
}
