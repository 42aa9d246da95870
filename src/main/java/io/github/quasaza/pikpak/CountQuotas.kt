/*
 * Groups count quotas by kind; only cloud download is mapped, defaulting to limit -1 when absent.
 */
package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CountQuotas(
    @SerialName("cloud_download") val cloudDownload: CountQuota = CountQuota(),
)
