/*
 * Tests how ForkRanking scores a fork's device reports and picks the best fork.
 */
package io.github.obberel.recompa.core.catalog

import io.github.obberel.recompa.core.fork
import io.github.obberel.recompa.core.votes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ForkRankingTest {
    @Test fun bestForkHasTheHighestScoreThenMostGreatThenComesFirst() {
        // Two reports, the second all zeros, are asserted to score 2.
        assertEquals(2, ForkRanking.score(listOf(votes(great = 2, playable = 1, broken = 1), votes(broken = 0))))
        val unreleased = fork("o/none", release = null, reports = listOf(votes(great = 9)))
        val playable = fork("o/playable", reports = listOf(votes(playable = 3)))
        val great = fork("o/great", reports = listOf(votes(great = 3)))
        val greatToo = fork("o/great2", reports = listOf(votes(great = 3)))
        // The unreleased fork is skipped despite its 9 great votes. great and greatToo tie, so the
        // one earlier in the list wins.
        assertEquals(great, ForkRanking.best(listOf(unreleased, playable, great, greatToo)))
        // Three playable votes outrank a single great vote, so a higher score wins before great
        // count is looked at.
        assertEquals(playable, ForkRanking.best(listOf(playable, fork("o/low", reports = listOf(votes(great = 1))))))
        // With no released fork there is no best fork: null.
        assertNull(ForkRanking.best(listOf(unreleased)))
    }
}
