package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Community reports for every port.
 */
@Serializable
data class LiveReports(
    @SerialName("generated_at") val generatedAt: String? = null,
    /** Port slug -> one row of vote totals per device. */
    val reports: Map<String, List<DeviceReport>> = emptyMap(),
    /**
     * Port slug -> fork id -> one row of vote totals per device, kept per build.
     */
    val forks: Map<String, Map<String, List<DeviceReport>>>? = null,
) {
    companion object {
        /**
         * Extra fields are skipped, and a null or invalid value for a property with a default
         * takes that default.
         */
        private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

        fun parse(text: String): LiveReports = json.decodeFromString(serializer(), text)

        private fun add(rows: List<DeviceReport>, device: String, result: String, tag: String?): List<DeviceReport>? {
            val existing = rows.firstOrNull { it.device.equals(device, ignoreCase = true) }
                ?: DeviceReport(device = device)
            // An unknown result returns null so withReport returns itself unchanged. The tag is
            // always overwritten by this vote's, even with null.
            val updated = when (result) {
                "great" -> existing.copy(great = existing.great + 1)
                "playable" -> existing.copy(playable = existing.playable + 1)
                "broken" -> existing.copy(broken = existing.broken + 1)
                else -> return null
            }.copy(lastTag = tag)
            // Removal goes by identity, so only the matched row is replaced; a new row removes
            // nothing. Rows come back most-voted first.
            return (rows.filterNot { it === existing } + updated).sortedByDescending { it.total }
        }
    }

    /**
     * A copy with one more vote on [port], keeping every other device untouched.
     *
     * The vote lands on the row whose device matches [device] ignoring case, or on a new row.
     * [fallback] stands in for the port's rows when none are known yet.
     *
     * A [fork] routes the vote to that build's own totals as well, on top of the port-level row.
     * [forkFallback] stands in for the fork's rows when none are known yet.
     *
     * An unknown [result] leaves this unchanged.
     */
    fun withReport(
        port: String,
        fork: String?,
        device: String,
        result: String,
        tag: String?,
        fallback: List<DeviceReport>,
        forkFallback: List<DeviceReport> = emptyList(),
    ): LiveReports {
        val updated = add(reports[port] ?: fallback, device, result, tag) ?: return this
        val withFork = if (fork == null) {
            forks
        } else {
            val seen = forks?.get(port)
            val rows = add(seen?.get(fork) ?: forkFallback, device, result, tag) ?: return this
            (forks ?: emptyMap()) + (port to ((seen ?: emptyMap()) + (fork to rows)))
        }
        // The port-level rows take the vote whether or not a fork was given.
        return copy(reports = reports + (port to updated), forks = withFork)
    }
}
