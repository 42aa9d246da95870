package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of the drive's event feed. Every field has a default, so an event of a kind that
 * leaves some keys out still decodes.
 */
@Serializable
public data class DriveEvent(
    val id: String = "",
    val type: String = "",
    @SerialName("file_id") val fileId: String = "",
    @SerialName("file_name") val fileName: String = "",
    @SerialName("created_time") val createdTime: String = "",
)
