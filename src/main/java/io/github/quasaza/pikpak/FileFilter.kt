/*
 * Builds key-to-operator pairs for filter JSON, each value wrapped in an eq object.
 */
package io.github.quasaza.pikpak

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object FileFilter {
    /** Builds a single-key filter operator object: {"eq": value}. */
    fun eq(value: String): JsonElement = buildJsonObject { put("eq", value) }

    fun kind(value: String): Pair<String, JsonElement> = "kind" to eq(value)
    /**
     * Builds the eq object inline because eq takes only strings, so the value stays a JSON boolean
     * rather than text.
     */
    fun trashed(value: Boolean): Pair<String, JsonElement> =
        "trashed" to buildJsonObject { put("eq", value) }
}
