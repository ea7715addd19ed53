package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

/** Textos de un port en un idioma. */
@Serializable
data class PortTexts(
    /** Descripcion del juego en este idioma. */
    val description: String? = null,
    /** Textos de cada asset, por id. */
    val assets: Map<String, AssetTexts> = emptyMap(),
)
