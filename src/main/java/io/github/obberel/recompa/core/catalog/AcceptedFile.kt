/*
 * Serializable record holding a file's SHA-1, with label and format optional and null by default.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

@Serializable
data class AcceptedFile(
    val sha1: String,
    val label: String? = null,
    val format: String? = null,
)
