package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

/** Image URLs of a port; every list may be empty and the logo absent. */
@Serializable
data class Art(
    val covers: List<String> = emptyList(),
    val backdrops: List<String> = emptyList(),
    val screenshots: List<String> = emptyList(),
    val logo: String? = null,
)
