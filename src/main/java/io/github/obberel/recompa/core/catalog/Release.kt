/*
 * Decodes one catalog release entry from JSON, each carrying exactly one asset.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON lacking "published_at" or "prerelease" still decodes through the defaults, but tag, name
 * and asset are required.
 */
@Serializable
data class Release(
    val tag: String,
    val name: String,
    @SerialName("published_at") val publishedAt: String? = null,
    val prerelease: Boolean = false,
    val asset: ReleaseAsset,
)
