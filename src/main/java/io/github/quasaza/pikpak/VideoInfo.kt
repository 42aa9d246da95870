package io.github.quasaza.pikpak

import kotlinx.serialization.Serializable

/** A video variant's frame size and duration in seconds; zero where the reply leaves one out. */
@Serializable
public data class VideoInfo(
    val width: Int = 0,
    val height: Int = 0,
    val duration: Long = 0,
)
