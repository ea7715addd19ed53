/*
 * Tests three network rules. DownloadHosts decides which URLs count as GitHub download hosts.
 * Servers merges user server lists with built-in ones and joins paths onto them. VersionPing
 * decides when a version check is due and wraps work so failures become a boolean.
 */
package io.github.obberel.recompa.core.net

import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** DownloadHosts, Servers and VersionPing: the rules of where and when the app connects. */
class NetTest {
    /**
     * github.com, api.github.com in any case and objects.githubusercontent.com pass. A lookalike
     * host that merely starts with github.com, raw.githubusercontent.com, non-URLs and file URLs
     * are rejected.
     */
    @Test fun onlyGitHubHostsAreDownloadHosts() {
        for (url in listOf("https://github.com/o/r/releases/download/v1/a.apk", "https://API.GitHub.com/x",
            "https://objects.githubusercontent.com/a")) assertTrue(url, DownloadHosts.isGitHub(url))
        for (url in listOf("https://evil.github.com.attacker.example/a", "https://notgithub.com/a",
            "https://raw.githubusercontent.com/a", "not a url", "file:///github.com")) assertFalse(url, DownloadHosts.isGitHub(url))
    }

    @Test fun mergedPutsOverridesFirstAndKeepsOnlyDistinctHttpsEntries() {
        // Overrides come first, trimmed and without trailing slashes. http, ftp and URLs
        // containing spaces are dropped, and mine.example appears once even though both lists have
        // it.
        assertEquals(
            listOf("https://mine.example", "https://b.example/x", "https://a.example"),
            Servers.merged(listOf(" https://mine.example/ ", "http://plain.example", "https://b.example/x/", "ftp://f"),
                listOf("https://a.example/", "https://mine.example", "https://has space/")),
        )
        // With no overrides the result is the factory list with trailing slashes trimmed.
        assertEquals(Servers.factory(Servers.CATALOG).map { it.trimEnd('/') }, Servers.merged(null, Servers.factory(Servers.CATALOG)))
        // Joining keeps exactly one slash between base and path.
        assertEquals("https://a/b/notice.json", Servers.url("https://a/b/", "/notice.json"))
    }

    @Test fun aVersionPingIsDueOncePastTheMinimumGap() {
        val today = LocalDate.of(2026, 3, 10)
        // Turns day counts into dates before today; roll defaults to 0.9, above the 0.5 threshold
        // seen below.
        fun due(successDaysAgo: Long?, attemptDaysAgo: Long? = null, roll: Double = 0.9) =
            VersionPing.due(successDaysAgo?.let { today.minusDays(it) }, attemptDaysAgo?.let { today.minusDays(it) }, today, roll)
        // Never tried and never succeeded: due.
        assertTrue(due(null))
        // An attempt today blocks a ping, as does one yesterday when the last success was 2 days
        // ago. After 4 days a ping is due despite yesterday's attempt.
        assertFalse(due(null, attemptDaysAgo = 0))
        assertFalse(due(10, attemptDaysAgo = 0))
        assertFalse(due(2, attemptDaysAgo = 1))
        // At 3 days since success, only a roll below 0.5 makes it due.
        assertFalse(due(3, roll = 0.5))
        assertTrue(due(3, roll = 0.49))
        assertTrue(due(4, attemptDaysAgo = 1))
    }

    @Test fun silentlyReportsFailureButRethrowsCancellation() = runBlocking<Unit> {
        // True when the block finishes and false when it throws, but CancellationException is
        // rethrown.
        assertTrue(VersionPing.silently { })
        assertFalse(VersionPing.silently { throw java.io.IOException() })
        assertThrows(CancellationException::class.java) { runBlocking { VersionPing.silently { throw CancellationException() } } }
    }
}
