package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A drive file as the API returns it. The API sends [size] as a decimal string, and keys
 * [links] by MIME type; defaults let a reply that leaves keys out still decode.
 */
@Serializable
public data class FileDetail(
    val id: String = "",
    @SerialName("parent_id") val parentId: String = "",
    val name: String = "",
    val size: String = "0",
    val hash: String = "",
    val links: Map<String, DownloadLink> = emptyMap(),
    val medias: List<Media> = emptyList(),
) {
    /** [size] as a number; 0 when it can't be parsed. */
    public val sizeBytes: Long
        get() = size.toLongOrNull() ?: 0

    /** The link to the file's raw bytes, when the reply carries one. */
    public val octetStream: DownloadLink?
        get() = links["application/octet-stream"]

    /** One transcoded variant of the file. */
    @Serializable
    public data class Media(
        @SerialName("media_id") val mediaId: String = "",
        val link: DownloadLink? = null,
    )
}
