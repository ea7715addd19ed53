/*
 * Checks that NightlyToken reads its token from a file in noBackupFilesDir, trims it on read and
 * on write, publishes it through flow, and deletes the file when a blank token is set.
 */
package io.github.obberel.recompa.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NightlyTokenTest {
    @Test fun theTokenIsReadTrimmedFromDiskAndBlankClearsIt() {
        val app = RuntimeEnvironment.getApplication()
        // The surrounding spaces and newline must be trimmed away on read.
        val file = File(app.noBackupFilesDir, "nightly_token").apply { writeText("  secret\n") }
        // The object outlives a test in this sandbox: read the file again as at a process start.
        NightlyToken::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(NightlyToken, false)
        assertEquals("secret", NightlyToken.get(app))
        // set trims before it writes, so the file holds other.
        NightlyToken.set(app, " other ")
        assertEquals("other", file.readText())
        assertEquals("other", NightlyToken.flow(app).value)
        // A token of only spaces clears the value and deletes the file.
        NightlyToken.set(app, "   ")
        assertNull(NightlyToken.get(app))
        assertFalse(file.exists())
    }
}
