package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only repo and asset_pattern have no default, so decoding fails if either key is missing; every
 * other field falls back to its default. The snake_case JSON keys map through SerialName. repoName
 * returns all of repo when it has no '/', and "a/b/c" gives "b/c".
 */
@Serializable
data class Fork(
    val repo: String,
    val name: String? = null,
    val type: String? = null,
    /** Previous name, if the fork was renamed. */
    val formerly: String? = null,
    /** Whether this repo is the project's current upstream home. */
    val official: Boolean = false,
    /** Release channel; defaults to "stable". */
    val channel: String = "stable",
    @SerialName("asset_pattern") val assetPattern: String,
    // Optional provenance:
    @SerialName("package") val packageName: String? = null,
    @SerialName("signer_sha256") val signerSha256: String? = null,
    val verified: Boolean = false,
    @SerialName("tested_on") val testedOn: List<String> = emptyList(),
    @SerialName("dual_screen") val dualScreen: Boolean = false,
    // Release data; null when unknown.
    val release: Release? = null,
    /** Release history. */
    val history: List<Release> = emptyList(),
    /** Blocked releases. */
    val blocked: List<BlockedRelease> = emptyList(),
    /** On-device compatibility reports. */
    val reports: List<DeviceReport> = emptyList(),
    val downloads: Long? = null,
    val assets: List<Asset> = emptyList(),
) {
    /** The block reason for a given tag, or null if that release isn't blocked. */
    fun blockedReason(tag: String?): BlockedRelease? = blocked.firstOrNull { it.tag == tag }

    /** The repo's short name: the part after the first '/'. */
    val repoName: String get() = repo.substringAfter('/')
}
