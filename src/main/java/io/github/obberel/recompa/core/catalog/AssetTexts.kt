package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Text payload for an asset. [instructionsMd] is a markdown source. */
@Serializable
data class AssetTexts(
  val label: String? = null,
  @SerialName("instructions_md") val instructionsMd: String? = null,
  val accepted: List<String> = emptyList(),
)
