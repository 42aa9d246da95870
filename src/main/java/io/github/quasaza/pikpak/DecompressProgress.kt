/*
 * Describes decompression progress for serialization, with snake_case keys mapped to properties;
 * defaults let keys missing from the input decode to zero or empty values.
 */
package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Task sizes are kept as strings, so parse them before doing arithmetic.
 */
@Serializable
data class DecompressProgress(
    val progress: Int = 0,
    val phase: String = "",
    @SerialName("file_id")
    val fileId: String = "",
    @SerialName("task_size")
    val taskSize: String = "0",
    @SerialName("task_size_completed")
    val taskSizeCompleted: String = "0",
    @SerialName("expires_in")
    val expiresIn: Int = 0,
    @SerialName("error_description")
    val errorDescription: String = "",
)
