/*
 * Probes the update URLs within a five-second overall limit, swallowing timeouts and I/O failures
 * so the caller never sees them.
 */
package io.github.obberel.recompa.install

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.io.IOException

internal suspend fun InstallManager.countUpdateDownload(urls: List<String>) {
    try {
        withTimeout(5000L) { probeUrls(urls) }
    } catch (cancelled: TimeoutCancellationException) {
        // ignored
    } catch (failed: IOException) {
        // ignored
    }
}
