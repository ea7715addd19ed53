/*
 * Tests ZipEntries.extract, which copies one named file entry out of a zip to a target file and
 * returns whether it did.
 */
package io.github.obberel.recompa.core.install

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipEntriesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun extractsOnlyAnExistingFileEntry() {
        val zip = tmp.newFile("a.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("dir/"))
            out.putNextEntry(ZipEntry("dir/app.apk"))
            out.write("apk bytes".toByteArray())
        }
        val target = File(tmp.root, "out.apk")
        assertTrue(ZipEntries.extract(zip, "dir/app.apk", target))
        assertEquals("apk bytes", target.readText())
        // Naming a directory entry returns false.
        assertFalse(ZipEntries.extract(zip, "dir/", File(tmp.root, "dir")))
        // A missing entry returns false and leaves no target file behind.
        assertFalse(ZipEntries.extract(zip, "missing.apk", File(tmp.root, "missing")))
        assertFalse(File(tmp.root, "missing").exists())
    }
}
