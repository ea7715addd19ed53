package io.github.obberel.recompa.ui

import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.network.HttpException
import java.io.IOException

/**
 * Tracks art hosts with recent connection failures ([failed]) and reorders URLs so that
 * reachable hosts are tried first ([order]).
 */
object ArtHosts {

    /**
     * elapsedRealtime is monotonic, so wall-clock changes cannot shorten or extend this window.
     */
    private const val RETRY_AFTER_MS = 600_000L // re-probe a failed host after 10 min

    // host → last failure time
    private val failed = mutableStateMapOf<String, Long>()

    /** Lowercased host of [url]. */
    fun host(url: String): String =
        url.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()

    /**
     * Record a connection-level failure against [url]'s host so sibling URLs on it are deprioritised.
     * Only an [IOException] that is not an [HttpException] counts.
     */
    fun report(url: String, error: Throwable) {
        // An HTTP error means the server answered, so only transport-level failures demote a host.
        if (error !is HttpException && error is IOException) failed[host(url)] = SystemClock.elapsedRealtime()
    }

    /** A result from [url] came back, so its host works: clear any demotion window. */
    fun reachable(url: String) {
        // Skips parsing the host when no failures are recorded.
        if (failed.isNotEmpty()) failed.remove(host(url))
    }

    private fun isDown(url: String): Boolean {
        val failedAt = failed[host(url)] ?: return false
        // Failed at 1,000,000 ms and now 1,500,000: 500,000 < 600,000, so still down. Expired
        // entries stay in the map.
        return SystemClock.elapsedRealtime() - failedAt < RETRY_AFTER_MS
    }

    /**
     * [urls] reordered so URLs on recently-failed hosts go last, unless they are in the disk cache.
     * Returns [urls] itself when nothing is demoted.
     */
    fun order(urls: List<String>, loader: ImageLoader): List<String> {
        // Fewer than two URLs or no recorded failures leave nothing to reorder.
        if (urls.size < 2 || failed.isEmpty()) return urls
        val disk = loader.diskCache

        // A snapshot at the URL key means a disk hit that works regardless of host.
        fun cached(cache: DiskCache?, url: String): Boolean =
            cache?.openSnapshot(url)?.use { true } ?: false

        // partition keeps the original relative order inside each group.
        val (demoted, reachable) =
            urls.partition { url -> isDown(url) && !cached(disk, url) }
        return if (demoted.isEmpty()) urls else reachable + demoted
    }
}
