/*
 * Maps snake_case JSON keys onto three string fields via kotlinx.serialization.
 */
package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each default lets decoding succeed with an empty string when its key is absent.
 */
@Serializable
data class CreatedShare(
    @SerialName("share_id") val shareId: String = "",
    @SerialName("share_url") val shareUrl: String = "",
    @SerialName("pass_code") val passCode: String = "",
)
