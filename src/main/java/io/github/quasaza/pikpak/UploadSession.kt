package io.github.quasaza.pikpak

import kotlinx.serialization.Serializable

/**
 * Everything needed to run an OSS multipart upload. Pure value data; it can be
 * serialized to hand a suspended upload to another process.
 *
 * The `OSS*` credentials expire at `expiration`.
 */
@Serializable
data class UploadSession(
    val fileId: String,
    val size: Long,
    /** Bytes per part. */
    val partSize: Long,
    val uploadId: String,
    val bucket: String,
    val endpoint: String,
    val key: String,
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val expiration: String,
)
