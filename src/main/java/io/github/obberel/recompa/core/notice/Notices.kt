package io.github.obberel.recompa.core.notice

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Pure, platform-free logic for the in-app notice: parsing, version targeting,
 * expiry, and "show at most once" decisions.
 */
object Notices {

    const val INFO = "info"
    const val WARNING = "warning"
    const val CRITICAL = "critical"

    /** The closed set of severity levels; anything else reads as [INFO]. */
    val LEVELS: Set<String> = setOf(INFO, WARNING, CRITICAL)

    @Serializable
    private data class File(
        val id: String? = null,
        val title: String? = null,
        val message: String? = null,
        @SerialName("message_es") val messageEs: String? = null,
        val url: String? = null,
        val level: String? = null,
        @SerialName("min_version") val minVersion: String? = null,
        @SerialName("max_version") val maxVersion: String? = null,
        @SerialName("expires_at") val expiresAt: String? = null,
    )

    /**
     * Extra fields in the document don't fail parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The whole trimmed string must be https with no whitespace; other schemes drop the URL but
     * keep the notice.
     */
    private val https = Regex("^https://\\S+$")

    /**
     * Parses a notice JSON document. Returns null (→ no notice) for null, blank,
     * malformed, or structurally-required-fields-missing content. The URL is kept
     * only if it is https. The level is clamped to the known set.
     */
    fun parse(body: String?): Notice? {
        if (body.isNullOrBlank()) return null
        // Any decode failure yields no notice instead of throwing.
        val file = runCatching { json.decodeFromString<File>(body) }.getOrNull() ?: return null
        val id = file.id?.trim().orEmpty()
        val message = file.message?.trim().orEmpty()
        // Whitespace-only id or message counts as missing.
        if (id.isEmpty() || message.isEmpty()) return null
        return Notice(
            id = id,
            title = file.title?.trim()?.ifEmpty { null },
            message = message,
            messageEs = file.messageEs?.trim()?.ifEmpty { null },
            url = file.url?.trim()?.takeIf { https.matches(it) },
            level = file.level?.trim()?.lowercase()?.takeIf { it in LEVELS } ?: INFO,
            minVersion = file.minVersion?.trim()?.removePrefix("v")?.takeIf { it.isNotEmpty() },
            maxVersion = file.maxVersion?.trim()?.removePrefix("v")?.takeIf { it.isNotEmpty() },
            expiresAt = file.expiresAt?.trim()?.takeIf { instant(it) != null },
        )
    }

    /** Encodes a [Notice] to JSON. */
    fun encode(notice: Notice): String =
        json.encodeToString(Notice.serializer(), notice)

    /** True when [notice] carries an `expires_at` that [now] has reached. */
    fun isExpired(notice: Notice, now: Instant): Boolean {
        // A missing or unparseable expiry means the notice never expires.
        val expiry = notice.expiresAt?.let(::instant) ?: return false
        // Expiry is inclusive: at exactly the expiry instant the notice is already expired.
        return !now.isBefore(expiry)
    }

    /** True when the app version sits inside the notice's version target. */
    fun appliesTo(notice: Notice, appVersion: String): Boolean {
        // "v1.4.0-rc1" is compared as "1.4.0"; both bounds are inclusive.
        val version = appVersion.removePrefix("v").substringBefore('-')
        if (notice.minVersion != null && compare(version, notice.minVersion) < 0) return false
        if (notice.maxVersion != null && compare(version, notice.maxVersion) > 0) return false
        return true
    }

    /**
     * The single presentation decision: show [notice] iff one exists, its id
     * was never seen, it targets this [appVersion], and it has not expired at
     * [now]. [seenIds] is the persisted once-state — a notice is never shown twice.
     */
    fun shouldShow(notice: Notice?, appVersion: String, now: Instant, seenIds: Set<String>): Boolean {
        if (notice == null) return false
        if (notice.id in seenIds) return false
        if (!appliesTo(notice, appVersion)) return false
        if (isExpired(notice, now)) return false
        return true
    }

    /** Compares two dotted version strings numerically by segment; missing → 0. */
    fun compare(a: String, b: String): Int {
        val pa = numbers(a)
        val pb = numbers(b)
        // The shorter list is padded with 0, so "1.2" equals "1.2.0", and "1.10" sorts after
        // "1.9".
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * Non-numeric segments count as 0 and any suffix after '-' is dropped, so "v2.x-beta" reads as
     * [2, 0].
     */
    private fun numbers(version: String): List<Int> =
        version.removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

    /**
     * Tries the plain Instant form first, then an offset form; null when neither parses.
     */
    private fun instant(text: String): Instant? =
        runCatching { Instant.parse(text) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
}
