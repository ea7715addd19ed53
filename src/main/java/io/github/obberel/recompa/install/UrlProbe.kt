package io.github.obberel.recompa.install

import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Returns after the first URL that answers with a 2xx status; the rest are never requested.
 */
internal suspend fun InstallManager.probeUrls(urls: List<String>) {
    for (target in urls) {
        val request = Request.Builder()
            .url(target)
            .build()
        val call = client.newCall(request)
        call.timeout().timeout(5L, TimeUnit.SECONDS)
        if (call.execute().use { it.isSuccessful }) {
            return
        }
    }
}
