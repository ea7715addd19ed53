/*
 * Checks how ReleaseNotes picks a notes page from a file list by version, build type and language,
 * when it decides a page is worth showing, and how it parses the app part of a Markdown page into
 * NotesBlock values.
 */
package io.github.obberel.recompa.core.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReleaseNotesTest {
    /**
     * Mixes plain pages, localized pages and a non-Markdown file, so the version list and the
     * language fallback can both be tested.
     */
    private val files = listOf("0.4.2.md", "0.10.0.md", "0.5.0.md", "0.5.0.es.md", "0.6.0.fr.md", "notes.txt")

    @Test fun picksTheVersionAndThePage() {
        // Only plain X.md names count, sorted by number with the newest first (0.10.0 before
        // 0.5.0). Since 0.6.0 exists only as a French page, it has no version, and the lookup
        // below returns null.
        assertEquals(listOf("0.10.0", "0.5.0", "0.4.2"), ReleaseNotes.versions(files))
        // The v prefix and the -debug suffix are dropped before the lookup; a nightly always gets
        // the newest version.
        assertEquals("0.5.0", ReleaseNotes.versionFor(files, "v0.5.0-debug", nightly = false))
        assertNull(ReleaseNotes.versionFor(files, "0.6.0", nightly = false))
        assertEquals("0.10.0", ReleaseNotes.versionFor(files, "nightly 1200", nightly = true))
        // The page in the asked language is preferred, and the plain page is the fallback when
        // that language has none.
        assertEquals("0.5.0.es.md", ReleaseNotes.fileFor(files, "0.5.0", "es"))
        assertEquals("0.5.0.md", ReleaseNotes.fileFor(files, "0.5.0", "de"))
        assertNull(ReleaseNotes.fileFor(files, "0.6.0", "de"))
    }

    @Test fun showsOnlyAnUnseenPageAndNeverOnFirstInstall() {
        // A page shows when it differs from the last one seen, or when none was seen on an update.
        // It never shows on a fresh install or without a current version.
        assertTrue(ReleaseNotes.shouldShow("0.5.0", "0.4.2", freshInstall = false))
        assertTrue(ReleaseNotes.shouldShow("0.5.0", null, freshInstall = false))
        assertFalse(ReleaseNotes.shouldShow("0.5.0", null, freshInstall = true))
        assertFalse(ReleaseNotes.shouldShow("0.5.0", "0.5.0", freshInstall = false))
        assertFalse(ReleaseNotes.shouldShow(null, "0.4.2", freshInstall = false))
    }

    @Test fun parsesTheAppPartIntoBlocks() {
        // The top title is dropped and CRLF is read as a line break. Bold, inline code and links
        // become Inline flags. HTML comments vanish, and wrapped lines join with one space. Both -
        // and * start bullets, and everything after the app-end marker is left out.
        val md = "# Recompa 0.5.0\r\n## What's **new**\nFirst line\n  second <!-- hidden -->line\n\n" +
            "- a `code` bit\n* see [docs](https://x.example/d)\n<!-- app-end -->\n## Not shown\n"
        assertEquals(listOf(
            NotesBlock.Heading(listOf(Inline("What's "), Inline("new", bold = true))),
            NotesBlock.Paragraph(listOf(Inline("First line second line"))),
            NotesBlock.Bullet(listOf(Inline("a "), Inline("code", code = true), Inline(" bit"))),
            NotesBlock.Bullet(listOf(Inline("see "), Inline("docs", url = "https://x.example/d"))),
        ), ReleaseNotes.parse(md))
    }
}
