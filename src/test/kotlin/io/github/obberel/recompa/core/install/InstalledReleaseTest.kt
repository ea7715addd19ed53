/*
 * Tests InstalledRelease.find, which works out which of a fork's releases is installed, first by
 * APK hash and then by version name.
 */
package io.github.obberel.recompa.core.install

import io.github.obberel.recompa.core.catalog.ArchiveEntry
import io.github.obberel.recompa.core.fork
import io.github.obberel.recompa.core.release
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InstalledReleaseTest {
    @Test fun matchesByHashThenByVersionCurrentReleaseFirst() {
        // v2's archive hash is aa, and the APK inside it hashes to ee.
        val zipped = release("v2", sha256 = "aa").let { it.copy(asset = it.asset.copy(entry = ArchiveEntry("a.apk", sha256 = "ee"))) }
        val old = release("v1", sha256 = "11")
        // The history also has v1 and a second v2 whose hash is ee, so matching ee must prefer the
        // current release.
        val fork = fork(release = zipped).copy(history = listOf(old, release("v2", sha256 = "ee")))
        // The archive entry's hash stands for a zipped release, not the archive's.
        assertEquals(zipped, InstalledRelease.find(fork, "EE", null))
        // The archive's own hash aa matches nothing, because an installed APK can only hash to the
        // entry.
        assertNull(InstalledRelease.find(fork, "aa", null))
        // A hash match (11, v1) wins over the version name v2.
        assertEquals(old, InstalledRelease.find(fork, "11", "v2"))
        // When the hash matches nothing, the version is trimmed, case-folded and stripped of a
        // "Version" word, so " Version V1 " finds v1.
        assertEquals(old, InstalledRelease.find(fork, "ff", " Version V1 "))
        // A bare "2" matches the v2 tag, and the current release is returned.
        assertEquals(zipped, InstalledRelease.find(fork, null, "2"))
        // "v" matches no tag, and the unknown version v3 with an unknown hash gives null.
        assertNull(InstalledRelease.find(fork, null, "v"))
        assertNull(InstalledRelease.find(fork, "ff", "v3"))
    }
}
