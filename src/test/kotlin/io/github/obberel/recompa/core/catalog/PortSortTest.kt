/*
 * Tests PortSort: the title key used for game order, the orders keyed on added date, downloads,
 * last update and rating, the default order by port name, and lookup of a sort from its id.
 */
package io.github.obberel.recompa.core.catalog

import io.github.obberel.recompa.core.fork
import io.github.obberel.recompa.core.port
import io.github.obberel.recompa.core.release
import io.github.obberel.recompa.core.votes
import org.junit.Assert.assertEquals
import org.junit.Test

class PortSortTest {
    /**
     * Sorts the ports with an identity selector and returns their games, so each assertion reads
     * as a list of titles.
     */
    private fun PortSort.games(vararg ports: Port) = sort(ports.toList()) { it }.map { it.game }

    @Test fun gameOrderIgnoresLeadingArticlesAndAccents() {
        assertEquals(
            listOf("Ábacus", "Burning", "The Messenger", "The", "Zelda"),
            PortSort.GAME.games(port("Zelda"), port("The Messenger"), port("Burning"), port("Ábacus"), port("The")),
        )
        // sort_name wins over the game title.
        assertEquals("alpha", PortSort.sortKey(port("Zeta", sortName = " Alpha")))
        // A leading L' is also dropped, so the key is "messenger".
        assertEquals("messenger", PortSort.sortKey(port("L'Messenger")))
    }

    @Test fun keyedOrdersPutMissingValuesLastAndBreakTiesByGame() {
        // Newest addedAt comes first. A and C share a date and fall back to game order. D has no
        // date and goes last.
        assertEquals(listOf("B", "A", "C", "D"), PortSort.ADDED.games(
            port("D"), port("C", addedAt = "2025-01-01"), port("A", addedAt = "2025-01-01"), port("B", addedAt = "2026-01-01")))
        assertEquals(listOf("B", "A", "C"), PortSort.DOWNLOADS.games(port("C"), port("A", downloads = 5), port("B", downloads = 9)))
        val updated = port("A", forks = listOf(fork(release = release(published = "2024-01-01")), fork(release = release(published = "2026-01-01"))))
        // UPDATED uses the newest publish date across a port's forks: A's 2026 release beats B's
        // 2025, and C, with no release, goes last.
        assertEquals(listOf("A", "B", "C"), PortSort.UPDATED.games(port("C", forks = listOf(fork(release = null))),
            port("B", forks = listOf(fork(release = release(published = "2025-01-01")))), updated))
    }

    @Test fun ratingIsSmoothedAndUnratedPortsGoLast() {
        // Two great, one playable and one broken are asserted to rate 4/6. A port with no reports
        // rates -1.0, below any real rating.
        assertEquals(4.0 / 6.0, PortSort.rating(port("A", reports = listOf(votes(great = 2, playable = 1, broken = 1)))), 1e-9)
        assertEquals(-1.0, PortSort.rating(port("A")), 0.0)
        // Same rating (2/3): the port with more reports goes first.
        assertEquals(listOf("Many", "Few", "Bad", "None"), PortSort.RATING.games(
            port("None"), port("Bad", reports = listOf(votes(broken = 3))),
            port("Few", reports = listOf(votes(great = 1))), port("Many", reports = listOf(votes(great = 3, broken = 1)))))
    }

    @Test fun defaultSortsByPortNameStablyAndUnknownIdsFallBackToIt() {
        // Names compare regardless of case. "A" and "a" tie and keep their input order, so 2 stays
        // before 3.
        assertEquals(listOf("2", "3", "1"), PortSort.DEFAULT.sort(listOf(port("1", name = "b"), port("2", name = "A"), port("3", name = "a"))) { it }.map { it.game })
        // Both an unknown id and null fall back to DEFAULT. A known id such as "rating" maps to
        // its sort.
        assertEquals(PortSort.DEFAULT, PortSort.fromId("nope"))
        assertEquals(PortSort.DEFAULT, PortSort.fromId(null))
        assertEquals(PortSort.RATING, PortSort.fromId("rating"))
    }
}
