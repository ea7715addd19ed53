package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Port(
    val id: String,
    val name: String,
    val game: String,
    @SerialName("sort_name") val sortName: String? = null,
    @SerialName("original_platform") val originalPlatform: String,
    val type: String,
    val upstream: String? = null,
    val license: String? = null,
    val description: String? = null,
    val forks: List<Fork>,
    val requirements: Requirements,
    /** Port-wide assets, used for any fork that lists none of its own. */
    val assets: List<Asset> = emptyList(),
    val media: Media? = null,
    val art: Art? = null,
    val reports: List<DeviceReport> = emptyList(),
    /**
     * Translations keyed by language. A missing language falls back to the texts
     * above — see [localized].
     */
    val i18n: Map<String, PortTexts> = emptyMap(),
    /** When the entry joined the catalog. */
    @SerialName("added_at") val addedAt: String? = null,
    /** Alternative titles. */
    val aliases: List<String> = emptyList(),
    val genres: List<String> = emptyList(),
    val downloads: Long? = null,
) {
    /** Forks that have a release. */
    val versions: List<Fork>
        get() = forks.filter { it.release != null }

    /**
     * Recomputed on every read, and ranks all forks, not only those in [versions].
     */
    val recommendedFork
        get() = ForkRanking.best(forks)

    /**
     * A fork's own list replaces the port-wide one entirely; the two are never merged.
     */
    fun assetsFor(fork: Fork): List<Asset> = fork.assets.ifEmpty { assets }

    /**
     * The first fork with an equal repo wins.
     */
    fun fork(repo: String?): Fork? = forks.firstOrNull { it.repo == repo }

    /** True when any released fork supports dual screens. */
    val dualScreen: Boolean
        get() = forks.any { it.dualScreen && it.release != null }

    fun localized(language: String): Port {
        // An unknown language returns this same instance, not a copy.
        val texts = i18n[language] ?: return this
        // Only the description and the port-wide assets are translated; fork-level assets and all
        // other fields stay as they are.
        return copy(
            description = texts.description ?: description,
            assets = assets.map { asset -> texts.assets[asset.id]?.let { asset.localized(it) } ?: asset },
        )
    }
}
