/*
 * Decodes catalog JSON into a CatalogIndex, rejects malformed text or a newer schema version, then
 * removes hidden ports from the result.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object CatalogParser {
    const val SUPPORTED_SCHEMA_VERSION = 1

    /**
     * Catalog port ids that are filtered out of every parsed catalog.
     */
    val HIDDEN_PORT_IDS = setOf("recompa-app")

    /**
     * Unknown keys are skipped, and coerceInputValues falls back to a field's default for a null
     * or unknown enum value.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    fun parse(text: String): CatalogIndex {
        val index = try {
            json.decodeFromString(CatalogIndex.serializer(), text)
        } catch (e: SerializationException) {
            throw IllegalArgumentException("Malformed catalog: ${e.message}", e)
        }
        // Versions equal to or below 1 pass, so a schema_version of 2 throws here.
        if (index.schemaVersion > SUPPORTED_SCHEMA_VERSION)
            throw UnsupportedCatalogException(index.schemaVersion)
        val ports = index.ports.filter { it.id !in HIDDEN_PORT_IDS }
        return index.copy(ports = ports)
    }
}
