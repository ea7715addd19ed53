/*
 * Serializable archive member record: path and SHA-256 are required, and size defaults to null
 * when absent.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveEntry(
    val path: String,
    val size: Long? = null,
    val sha256: String,
)
