package io.github.quasaza.pikpak

import kotlin.time.Instant

/** The signed url a file handle reads from, with the time it stops working, when known. */
internal data class VariantLink(val url: String, val expiresAt: Instant?)
