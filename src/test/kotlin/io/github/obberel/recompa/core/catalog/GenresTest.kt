/*
 * Tests Genres.counts, which tallies ports per genre, counting each port once per genre, and lists
 * the genres in a fixed order with unknown genres at the end.
 */
package io.github.obberel.recompa.core.catalog

import io.github.obberel.recompa.core.port
import org.junit.Assert.assertEquals
import org.junit.Test

class GenresTest {
    @Test fun countsEachPortOnceInCanonicalOrderWithUnknownGenresLast() {
        val ports = listOf(
            port("A", genres = listOf("racing", "action", "action")),
            port("B", genres = listOf("cooking", "racing")),
            port("C", genres = listOf("adventure")),
        )
        // A lists action twice but is counted once. racing gets 2 from A and B. cooking is not a
        // known genre, so it comes last.
        assertEquals(listOf("action" to 1, "adventure" to 1, "racing" to 2, "cooking" to 1), Genres.counts(ports))
    }
}
