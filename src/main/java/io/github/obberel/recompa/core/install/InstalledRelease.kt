package io.github.obberel.recompa.core.install

import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Release

/**
 * Finds which [Release] of a [Fork] corresponds to an installed app.
 */
object InstalledRelease {
    /**
     * The release whose archive entry SHA-256 (or, lacking one, asset SHA-256) matches the installed APK,
     * checking the current release first and then [Fork.history]. Falls back to matching a version string.
     * Null when nothing matches (e.g. the installed build isn't one of the known releases).
     */
    fun find(
        fork: Fork,
        apkSha256: String?,
        versionName: String?,
    ): Release? {
        // The current release goes first, so it wins over a history entry with the same hash or
        // tag.
        val all = listOfNotNull(fork.release) + fork.history

        if (apkSha256 != null) {
            // The archive entry hash is preferred over the asset hash, and case is ignored. A
            // release with neither hash never matches here.
            all.firstOrNull { (it.asset.entry?.sha256 ?: it.asset.sha256)?.equals(apkSha256, ignoreCase = true) == true }
                ?.let { return it }
        }

        if (versionName != null) {
            val v = normalize(versionName)
            // A blank version, or one like "v", normalizes to empty and is not matched against
            // tags.
            if (v.isNotEmpty()) {
                return all.firstOrNull { normalize(it.tag) == v }
            }
        }

        return null
    }

    /**
     * Example: " Version v1.2 " and "V1.2" both become "1.2".
     */
    private fun normalize(version: String): String =
        version
            .trim()
            .lowercase()
            .removePrefix("version")
            .trim()
            .removePrefix("v")
            .trim()
}
