package io.github.quasaza.pikpak

public fun PikPakClient.fileHandle(
    detail: FileDetail,
    mediaId: String? = null,
    parentId: String = detail.parentId,
    streamSize: Long? = null,
    onObjectMinted: (suspend (String) -> Unit)? = null,
    leased: Boolean = false,
    onRangeAttempt: ((RangeAttempt) -> Unit)? = null
): PikPakFileHandle {
    // A media variant's link when one is requested, otherwise the raw octet stream.
    val link = if (mediaId != null) {
        // An unmatched mediaId yields a null link and never falls back to the octet stream.
        detail.medias.firstOrNull { it.mediaId == mediaId }?.link
    } else {
        detail.octetStream
    }
    // A missing or blank URL leaves variant null rather than carrying an unusable link.
    val variant = link?.url?.takeIf { it.isNotBlank() }?.let { VariantLink(it, link.expiresAt) }
    // Without an explicit streamSize, only the raw stream takes detail.sizeBytes; a media
    // variant's size stays null.
    return PikPakFileHandle(
        client = this,
        hash = detail.hash,
        sizeBytes = detail.sizeBytes,
        name = detail.name,
        fileId = detail.id,
        mediaId = mediaId,
        parentId = parentId,
        variant = variant,
        streamSize = streamSize ?: if (mediaId == null) detail.sizeBytes else null,
        onObjectMinted = onObjectMinted,
        leased = leased,
        onRangeAttempt = onRangeAttempt
    )
}
