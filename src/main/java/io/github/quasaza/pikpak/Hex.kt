package io.github.quasaza.pikpak

/** Standard lowercase hex encoding. */
fun ByteArray.toHex(): String = joinToString("") { b ->
    val v = b.toInt() and 0xFF
    val hi = v ushr 4
    val lo = v and 0x0F
    // Values 10..15 become 'a'..'f', so byte 0x3C encodes as "3c".
    fun nibble(x: Int): Char = if (x < 10) ('0' + x) else ('a' + (x - 10))
    "${nibble(hi)}${nibble(lo)}"
}

/**
 * Canonicalize a PikPak file's `params.gcid` to uppercase hex, so that hashes compare
 * equal regardless of the casing they arrived in.
 */
internal fun canonicalGcid(gcid: String): String = gcid.uppercase()
