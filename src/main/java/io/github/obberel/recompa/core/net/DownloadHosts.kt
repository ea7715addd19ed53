package io.github.obberel.recompa.core.net

import java.net.URI

/**
 * Which hosts Recompa is willing to download firmware from directly.
 *
 * GitHub release assets redirect to a different host that holds the bytes
 * (`objects.githubusercontent.com`). This allow-list lets a download follow
 * GitHub's hops without admitting anything else.
 */
object DownloadHosts {

    /** The lower-cased host of [url], or null if it doesn't parse / has none. */
    fun host(url: String): String? =
        runCatching { URI(url).host }.getOrNull()?.lowercase()?.takeIf { it.isNotEmpty() }

    /**
     * True only for GitHub's own download hostnames — github.com and its
     * subdomains, or GitHub's release-assets CDN. Anything else (a lookalike like
     * evil.github.com.attacker.example, …) is rejected.
     */
    fun isGitHub(url: String): Boolean {
        val h = host(url) ?: return false
        return h == "github.com" || h.endsWith(".github.com") ||
            h == "objects.githubusercontent.com"
    }
}
