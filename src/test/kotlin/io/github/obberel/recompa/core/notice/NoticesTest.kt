/*
 * Tests Notices: parsing and cleaning a notice from JSON, encoding it back, matching app versions
 * against its range, expiring it at a fixed instant, choosing when to show it, and picking its
 * message language.
 */
package io.github.obberel.recompa.core.notice

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NoticesTest {
    @Test fun parseCleansTheFieldsAndRejectsIncompleteNotices() {
        // Fields are trimmed and blank ones dropped, the http URL is dropped, the level is
        // lowercased, the leading "v" is stripped, and the unparsable expiry "soon" is not kept.
        val n = Notices.parse("""{"id":" n1 ","message":" Hi ","title":" ","url":"http://x","level":" WARNING ",
            "min_version":"v1.2","max_version":" ","expires_at":"soon","extra":1}""")!!
        assertEquals(Notice(id = "n1", message = "Hi", level = Notices.WARNING, minVersion = "1.2"), n)
        // An unknown level such as urgent becomes INFO. An https URL is kept after trimming, and a
        // valid expiry is kept as its original text.
        val full = Notices.parse("""{"id":"n","message":"m","url":" https://x.example/a ","level":"urgent",
            "expires_at":"2026-01-01T10:00:00+02:00"}""")!!
        assertEquals("https://x.example/a", full.url)
        assertEquals(Notices.INFO, full.level)
        assertEquals("2026-01-01T10:00:00+02:00", full.expiresAt)
        // Null, blank or broken JSON, a top-level array, and a missing or blank id or message all
        // give null.
        for (bad in listOf(null, " ", "{", "[]", """{"id":"n"}""", """{"id":" ","message":"m"}""", """{"id":"n","message":"  "}"""))
            assertNull(bad, Notices.parse(bad))
        // encode and parse round-trip the cleaned notice unchanged.
        assertEquals(n, Notices.parse(Notices.encode(n)))
    }

    @Test fun targetsVersionsInclusivelyAndExpiresAtTheInstant() {
        val n = Notice(id = "n", message = "m", minVersion = "1.2", maxVersion = "1.10", expiresAt = "2026-01-01T00:00:00Z")
        // Both ends are inclusive and parts compare as numbers, so 1.9 is below 1.10. A "v"
        // prefix, a trailing .0 and a suffix such as -rc1 are tolerated.
        for (v in listOf("1.2", "v1.2.0", "1.9", "1.10.0-rc1")) assertTrue(v, Notices.appliesTo(n, v))
        for (v in listOf("1.1.9", "1.11", "2")) assertFalse(v, Notices.appliesTo(n, v))
        val at = Instant.parse("2026-01-01T00:00:00Z")
        // Expired from the exact instant on. An unparsable expiry never expires.
        assertFalse(Notices.isExpired(n, at.minusSeconds(1)))
        assertTrue(Notices.isExpired(n, at))
        assertFalse(Notices.isExpired(n.copy(expiresAt = "bad"), at))
        val before = at.minusSeconds(60)
        // Shown only when the notice exists, covers the version, has not expired and its id is not
        // in the dismissed set.
        assertTrue(Notices.shouldShow(n, "1.5", before, setOf("other")))
        assertFalse(Notices.shouldShow(n, "1.5", before, setOf("n")))
        assertFalse(Notices.shouldShow(n, "1.5", at, emptySet()))
        assertFalse(Notices.shouldShow(n, "3.0", before, emptySet()))
        assertFalse(Notices.shouldShow(null, "1.5", before, emptySet()))
    }

    @Test fun spanishMessageOnlyForExactlyEsAndOnlyLowercaseCriticalIsCritical() {
        val n = Notice(id = "n", message = "Hello", messageEs = "Hola", level = "critical")
        // Spanish is chosen for exactly "es" in any case, not for es-MX, and a blank Spanish text
        // falls back to English.
        assertEquals("Hola", n.message("ES"))
        assertEquals("Hello", n.message("es-MX"))
        assertEquals("Hello", n.copy(messageEs = " ").message("es"))
        assertTrue(n.isCritical)
        // Only the lowercase level "critical" counts as critical.
        assertFalse(n.copy(level = "Critical").isCritical)
    }
}
