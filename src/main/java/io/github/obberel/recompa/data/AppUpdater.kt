package io.github.obberel.recompa.data

import android.content.Context
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.catalog.Release
import io.github.obberel.recompa.core.catalog.ReleaseAsset
import io.github.obberel.recompa.core.catalog.Requirements
import io.github.obberel.recompa.core.net.Servers
import io.github.obberel.recompa.core.update.AppRelease
import io.github.obberel.recompa.core.update.AppReleases
import io.github.obberel.recompa.install.appVersionName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks Recompa's own servers whether a newer build exists. Each server is tried in
 * turn, so one that is down does not hide an update.
 */
class AppUpdater(
    private val context: Context,
    private val client: OkHttpClient = Http.client,
) {
    private val prefs = UserPrefs(context)
    private val files = prefs.servers("files")
    private val feedback = prefs.servers("feedback")

    /**
     * With a nightly token, the latest nightly build; without one, or when none is newer, the latest
     * stable release when it is newer than this build. Null when there is neither, also on failure.
     */
    suspend fun check(): AppRelease? = withContext(Dispatchers.IO) {
        runCatching {
            NightlyToken.get(context)?.let { token -> runCatching { latestNightly(token) }.getOrNull() }
                ?: latestStable()?.takeIf { AppReleases.isNewer(it.version, context.appVersionName()) }
        }.getOrNull()
    }

    private fun latestStable(): AppRelease? = files.firstNotNullOfOrNull { base ->
        runCatching {
            fetch(Servers.url(base, "version.json"))?.let(AppReleases::parseVersionFile)
        }.getOrNull()
    }

    /** The first nightly found that is newer than build 1026; a failed request throws. */
    private fun latestNightly(token: String?): AppRelease? =
        feedback.firstNotNullOfOrNull { base ->
            val json = fetch(Servers.url(base, "nightly/latest.json"), token) ?: return@firstNotNullOfOrNull null
            runCatching { AppReleases.parseNightly(json, base) }.getOrNull()
                ?.takeIf { (AppReleases.nightlyNumber(it.tag) ?: 0) > 1026 }
        }

    private fun fetch(url: String, token: String? = null): String? {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        return client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }

    companion object {
        const val UPDATE_ID = "recompa"

        /**
         * Recompa as a [Port]. The [files] servers, other than the one the release
         * already points at, are offered as download mirrors.
         */
        fun asPort(release: AppRelease, packageName: String, files: List<String>): Port {
            val filename = release.apkUrl.substringAfterLast('/').ifEmpty { "recompa.apk" }
            val mirrors = files.map { Servers.url(it, filename) }
                .filter { it.trimEnd('/') != release.apkUrl.trimEnd('/') }
            return Port(
                id = UPDATE_ID,
                name = "Recompa",
                game = "Recompa",
                originalPlatform = "other",
                type = "source-port",
                requirements = Requirements(abi = emptyList(), minSdk = 26),
                forks = listOf(
                    Fork(
                        repo = "obberel/recompa",
                        assetPattern = "recompa.apk",
                        packageName = packageName,
                        release = Release(
                            tag = release.tag,
                            name = release.tag,
                            asset = ReleaseAsset(
                                name = filename,
                                url = release.apkUrl,
                                size = release.size,
                                sha256 = release.sha256,
                                mirrors = mirrors,
                            ),
                        ),
                    ),
                ),
            )
        }
    }
}
