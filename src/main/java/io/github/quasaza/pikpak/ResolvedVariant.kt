package io.github.quasaza.pikpak

/**
 * One downloadable variant of a file: the original or one of the
 * transcoded qualities.
 */
public data class ResolvedVariant(
    val mediaId: String?,
    val label: String,
    val isOrigin: Boolean,
    val link: DownloadLink,
    val sizeBytes: Long?,
    val video: VideoInfo?,
)
