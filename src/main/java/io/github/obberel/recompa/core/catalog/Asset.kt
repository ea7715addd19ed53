package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single asset in the catalog.
 */
@Serializable
data class Asset(
    val id: String,
    val label: String,
    val accepted: List<AcceptedFile> = emptyList(),
    @SerialName("convert_from") val convertFrom: List<String> = emptyList(),
    @SerialName("zip_ok") val zipOk: Boolean = true,
    @SerialName("strip_copier_header") val stripCopierHeader: Boolean = false,
    val manual: Boolean = false,
    val delivery: Delivery,
    @SerialName("instructions_md") val instructionsMd: String? = null,
) {
    /** This asset with the translatable strings substituted from [texts]. Each accepted
     *  file that has a label takes the next translation in order. */
    fun localized(texts: AssetTexts): Asset {
        // One iterator is shared across the whole map, so only labelled files use up translations.
        // Labels [a, none, b] with translations [x] give [x, none, b], and extra translations are
        // ignored.
        val labels = texts.accepted.iterator()
        // A null text keeps the catalog's own value, so a partial translation falls back field by
        // field.
        return copy(
            label = texts.label ?: label,
            instructionsMd = texts.instructionsMd ?: instructionsMd,
            accepted = accepted.map { if (it.label != null && labels.hasNext()) it.copy(label = labels.next()) else it },
        )
    }
}
