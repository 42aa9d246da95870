/*
 * Describes a decompression task for serialization; the key files_num decodes into fileCount.
 */
package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DecompressTask(
    @SerialName("task_id")
    val taskId: String = "",
    @SerialName("files_num")
    val fileCount: Int = 0,
)
