package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

/** A platform the catalog names by [id], with its display [name]. */
@Serializable
data class Platform(
    val id: String,
    val name: String,
)
