package io.github.obberel.recompa.core.update

import io.github.obberel.recompa.core.net.Servers
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * App-update discovery for two channels: the **stable** release and the **nightly** rebuild.
 *
 * Everything here is plain data + pure functions: the caller fetches the file bodies and hands them in.
 */
object AppReleases {
    @Serializable private data class VersionFile(val version: String, val tag: String? = null,
        @SerialName("apk_url") val apkUrl: String, val size: Long? = null, val sha256: String? = null)

    /** The metadata of a published nightly build. */
    @Serializable private data class NightlyFile(val number: Int, val apk: String? = null,
        val size: Long? = null, val sha256: String? = null)

    /** The APK's file name. */
    const val APK_NAME = "recompa.apk"

    /** Matches a whole nightly tag and captures its build number. */
    private val nightlyTag = Regex("nightly-(\\d+)")

    /**
     * Extra keys in a body are skipped, but malformed JSON or a missing required field still
     * throws instead of returning null.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Only lowercase hex is listed because the hash is lowercased before it is matched; `matches`
     * needs the whole string to fit.
     */
    private val sha256Hex = Regex("[0-9a-f]{64}")

    /**
     * Parses a stable release body into an [AppRelease]. `null` when there is no version or the APK URL
     * is not https. A non-positive size becomes `null`; a sha256 that is not 64 hex digits (after
     * lowercasing and dropping an optional `sha256:` prefix) becomes `null`.
     */
    fun parseVersionFile(body: String): AppRelease? {
        val file = json.decodeFromString<VersionFile>(body)
        // Only one leading "v" is dropped, so " v1.2 " becomes "1.2".
        val version = file.version.trim().removePrefix("v")
        if (version.isEmpty() || !file.apkUrl.startsWith("https://")) return null
        return AppRelease(
            tag = file.tag ?: "v$version",
            version = version,
            apkUrl = file.apkUrl,
            size = file.size?.takeIf { it > 0 },
            sha256 = file.sha256?.lowercase()?.removePrefix("sha256:")?.takeIf(sha256Hex::matches),
        )
    }

    /**
     * Parses a nightly body into an [AppRelease], or `null` for a non-positive build number. The tag
     * carries the build number (`nightly-<n>`, see [nightlyNumber]) and the version is a human label
     * (`nightly <n>`). The APK URL is `nightly/<n>.apk` resolved against [baseUrl].
     */
    fun parseNightly(body: String, baseUrl: String): AppRelease? {
        val file = json.decodeFromString<NightlyFile>(body)
        if (file.number <= 0) return null
        // The body's `apk` field is never read; the URL comes only from the build number.
        return AppRelease(
            tag = "nightly-${file.number}",
            version = "nightly ${file.number}",
            apkUrl = Servers.url(baseUrl, "nightly/${file.number}.apk"),
            size = file.size?.takeIf { it > 0 },
            sha256 = file.sha256?.lowercase()?.removePrefix("sha256:")?.takeIf(sha256Hex::matches),
        )
    }

    /** The build number of a nightly tag, or `null` for a non-nightly tag. */
    fun nightlyNumber(tag: String): Int? = nightlyTag.matchEntire(tag)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * True when [candidate] is a newer dotted version than [current] ("0.2.0" vs "0.1.2"). Compares the
     * numeric components in order; a missing or non-numeric component counts as 0, and equal versions
     * are not newer.
     */
    fun isNewer(candidate: String, current: String): Boolean {
        val c = numbers(candidate)
        val d = numbers(current)
        // A missing component counts as 0, so "1.2" and "1.2.0" are equal and not newer.
        for (i in 0 until maxOf(c.size, d.size)) {
            val ci = c.getOrElse(i) { 0 }
            val di = d.getOrElse(i) { 0 }
            // The first differing component decides, and it is compared as a number: "1.10" is
            // newer than "1.9".
            if (ci != di) return ci > di
        }
        return false
    }

    /**
     * The numeric spine of a version, for ordering: the dotted components before any `-` suffix, with a
     * leading "v" dropped. "v0.2.0-rc1" -> [0, 2, 0].
     */
    private fun numbers(version: String): List<Int> =
        version.removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
}
