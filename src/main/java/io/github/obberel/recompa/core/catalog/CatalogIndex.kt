/*
 * Describes the decoded shape of the catalog JSON that CatalogParser reads and filters.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If feedback_url, platforms or servers are missing, they decode to null or empty defaults instead
 * of failing.
 */
@Serializable
data class CatalogIndex(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("generated_at") val generatedAt: String,
    val ports: List<Port>,
    @SerialName("feedback_url") val feedbackUrl: String? = null,
    val platforms: List<Platform> = emptyList(),
    val servers: Map<String, List<String>> = emptyMap(),
)
