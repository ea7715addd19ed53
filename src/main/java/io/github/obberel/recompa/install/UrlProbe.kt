package io.github.obberel.recompa.install

import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Returns after the first URL that answers with a 2xx status; the rest are never requested.
 * A URL that fails passes on to the next; IOException when none answered.
 */
internal suspend fun InstallManager.probeUrls(urls: List<String>) {
    for (target in urls) {
        val request = Request.Builder()
            .url(target)
            .build()
        val call = client.newCall(request)
        call.timeout().timeout(5L, TimeUnit.SECONDS)
        if (runCatching { call.execute().use { it.isSuccessful } }.getOrDefault(false)) {
            return
        }
    }
    throw IOException("No server answered")
}
