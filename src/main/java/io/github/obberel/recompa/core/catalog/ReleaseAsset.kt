/*
 * Serializable record of a downloadable file; only name and url are required, and the other fields
 * default to null or empty.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseAsset(
    val name: String,
    val url: String,
    val size: Long? = null,
    val sha256: String? = null,
    val entry: ArchiveEntry? = null,
    val mirrors: List<String> = emptyList(),
)
