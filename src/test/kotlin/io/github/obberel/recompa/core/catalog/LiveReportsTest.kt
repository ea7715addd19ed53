/*
 * Tests LiveReports: parsing the live report JSON, and withReport, which returns a copy with one
 * vote added to a port's device rows and, when a fork id is given, to that fork's rows too.
 */
package io.github.obberel.recompa.core.catalog

import io.github.obberel.recompa.core.votes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class LiveReportsTest {
    @Test fun parseSkipsUnknownKeysAndCoercesNulls() {
        // The unknown extra key is skipped, a null count becomes 0, and missing forks and
        // generatedAt stay null.
        val live = LiveReports.parse("""{"extra":1,"reports":{"p":[{"device":"Pixel","great":null,"broken":2}]}}""")
        assertEquals(listOf(DeviceReport("Pixel", great = 0, broken = 2)), live.reports["p"])
        assertNull(live.forks)
        assertNull(live.generatedAt)
    }

    @Test fun aVoteLandsOnTheMatchingDeviceOrANewRowMostVotedFirst() {
        val live = LiveReports(reports = mapOf("p" to listOf(votes(great = 1, device = "Pixel"), votes(broken = 1, device = "Odin")),
            "q" to listOf(votes(great = 1))))
        // "odin" matches the stored "Odin" row regardless of case and the stored spelling is kept.
        // That row now has 2 votes against Pixel's 1, so it moves first and records lastTag v2.
        val once = live.withReport("p", null, "odin", "playable", "v2", fallback = emptyList())
        assertEquals(listOf(DeviceReport("Odin", playable = 1, broken = 1, lastTag = "v2"), votes(great = 1, device = "Pixel")), once.reports["p"])
        // Rows of other ports are left as they were.
        assertEquals(live.reports["q"], once.reports["q"])
        // A new device adds a row; with no rows known the fallback stands in.
        val fresh = LiveReports().withReport("p", null, "Ayn", "broken", null, fallback = listOf(votes(great = 1, device = "Pixel")))
        // Pixel comes from the fallback and keeps first place. Ayn is added after it, both with
        // one vote.
        assertEquals(listOf("Pixel", "Ayn"), fresh.reports["p"]!!.map { it.device })
        // An unrecognised verdict such as "meh" changes nothing and returns the same instance.
        assertSame(live, live.withReport("p", "f", "Odin", "meh", "v2", fallback = emptyList()))
    }

    @Test fun aForkVoteCountsForTheForkAndThePort() {
        // The fork has no rows yet, so forkFallback seeds it. Its lowercase "pixel" row takes the
        // vote under its stored name, while the port's own rows start empty and gain a new "Pixel"
        // row.
        val live = LiveReports().withReport("p", "f", "Pixel", "great", "v1", fallback = emptyList(),
            forkFallback = listOf(votes(broken = 1, device = "pixel")))
        assertEquals(listOf(DeviceReport("pixel", great = 1, broken = 1, lastTag = "v1")), live.forks!!["p"]!!["f"])
        assertEquals(listOf(DeviceReport("Pixel", great = 1, lastTag = "v1")), live.reports["p"])
        // A vote for fork g adds a second fork key beside f, and its broken vote also lands on the
        // port's Pixel row.
        val again = live.withReport("p", "g", "Pixel", "broken", null, fallback = emptyList())
        assertEquals(setOf("f", "g"), again.forks!!["p"]!!.keys)
        assertEquals(DeviceReport("Pixel", great = 1, broken = 1), again.reports["p"]!!.single())
    }
}
