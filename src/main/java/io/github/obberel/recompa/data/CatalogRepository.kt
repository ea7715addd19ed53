package io.github.obberel.recompa.data

import io.github.obberel.recompa.core.catalog.CatalogParser
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the catalog from the download server, and caches the last good copy
 * so the app still shows something offline.
 */
class CatalogRepository(
    private val catalogUrls: List<String>,
    private val cacheFile: File,
    private val client: OkHttpClient = Http.client,
) {
    /**
     * Network errors fall back to the cache, but the original error is rethrown when there is no
     * readable cache.
     */
    suspend fun load(): LoadedCatalog = withContext(Dispatchers.IO) {
        try {
            val json = downloadAny()
            val index = CatalogParser.parse(json) // also validates before we cache
            cacheFile.parentFile?.mkdirs()
            // Only reached after parsing succeeds, so an unparseable download never overwrites the
            // last good copy.
            cacheFile.writeText(json)
            LoadedCatalog(index, CatalogSource.NETWORK)
        } catch (error: IOException) {
            readCache() ?: throw error
        }
    }

    /**
     * Try every configured server in order; return the first that answers.
     * Only throw once they've all failed.
     */
    private fun downloadAny(): String {
        var last: IOException? = null
        for (base in catalogUrls) {
            try {
                return download(base)
            } catch (e: IOException) {
                last = e // try the next one
            }
        }
        // With an empty server list, last is still null, so a generic error is thrown.
        throw last ?: IOException("No catalog server")
    }

    private fun download(url: String): String {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            // Turning a non-2xx status into an IOException makes downloadAny move on to the next
            // server.
            return response.body?.string() ?: throw IOException("Empty catalog response")
        }
    }

    private fun readCache(): LoadedCatalog? {
        if (!cacheFile.exists()) return null
        // A corrupt cache file counts as no cache, so load rethrows the network error instead.
        return runCatching {
            LoadedCatalog(CatalogParser.parse(cacheFile.readText()), CatalogSource.CACHE)
        }.getOrNull()
    }
}
