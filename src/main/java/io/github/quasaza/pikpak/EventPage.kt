/*
 * Holds one decoded page of drive events; absent JSON fields become an empty token and an empty
 * list.
 */
package io.github.quasaza.pikpak

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventPage(
    @SerialName("next_page_token") val nextPageToken: String = "",
    val events: List<DriveEvent> = emptyList(),
)
