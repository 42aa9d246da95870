package io.github.quasaza.pikpak

import io.ktor.utils.io.ByteReadChannel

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

/**
 * One file, or one media variant of it, as a [RangeSource]: its reads are ranged GETs of the
 * variant's signed url. Without a variant every read fails, since there is nothing to read.
 */
public class PikPakFileHandle internal constructor(
    client: PikPakClient,
    public val hash: String,
    public val sizeBytes: Long,
    public val name: String,
    public val fileId: String,
    public val mediaId: String?,
    public val parentId: String,
    internal val variant: VariantLink?,
    /** Bytes the stream holds, where known: what a cache over this handle is sized by. */
    public val streamSize: Long?,
    private val onObjectMinted: (suspend (String) -> Unit)?,
    private val leased: Boolean,
    onRangeAttempt: ((RangeAttempt) -> Unit)?,
) : RangeSource {
    private val reader = variant?.let { RangeReader(client, it.url, onRangeAttempt) }

    override suspend fun <T> readRange(
        start: Long,
        length: Long?,
        priority: Int,
        block: suspend (ByteReadChannel) -> T,
    ): T = (reader ?: throw PikPakException(-1, "no download link for $name (media ${mediaId ?: "none"})"))
        .readWithPump(start, length, priority, block)
}
