package io.github.quasaza.pikpak

/** Who is behind a stream or a warm: the caches of one client fetch for [FOREGROUND] first. */
public enum class StreamRole {
    /** Someone waits for the bytes now. */
    FOREGROUND,

    /** Prefetching that may wait while foreground work runs. */
    BACKGROUND,
}
