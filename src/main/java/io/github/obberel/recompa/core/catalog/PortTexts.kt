package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

/** Textos de un port en un idioma. */
@Serializable
data class PortTexts(
    /** The game's description in this language. */
    val description: String? = null,
    /** Textos de cada asset, por id. */
    val assets: Map<String, AssetTexts> = emptyMap(),
)
