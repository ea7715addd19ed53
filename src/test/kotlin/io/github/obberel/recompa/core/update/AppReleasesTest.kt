/*
 * Checks how AppReleases turns the stable version file and a nightly record into AppRelease
 * values, and how it compares version strings numerically.
 */
package io.github.obberel.recompa.core.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AppReleasesTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest; the uppercase input is expected back
     * lowercased.
     */
    private val sha = "AB".repeat(32)

    @Test fun parsesAStableVersionFile() {
        // The version is trimmed, and its v is kept in the tag but dropped from the version. The
        // sha256: prefix is removed and unknown keys are ignored.
        assertEquals(AppRelease("v1.2", "1.2", "https://x/r.apk", 10, sha.lowercase()),
            AppReleases.parseVersionFile("""{"version":" v1.2 ","apk_url":"https://x/r.apk","size":10,"sha256":"sha256:$sha","x":1}"""))
        // An explicit tag wins over the version, a size of 0 becomes null and a digest that is too
        // short becomes null.
        assertEquals(AppRelease("rel-9", "1.3", "https://x/r.apk", null, null),
            AppReleases.parseVersionFile("""{"version":"1.3","tag":"rel-9","apk_url":"https://x/r.apk","size":0,"sha256":"abc"}"""))
        // A version of only v gives null, an http URL gives null, and a missing apk_url throws.
        assertNull(AppReleases.parseVersionFile("""{"version":"v","apk_url":"https://x/r.apk"}"""))
        assertNull(AppReleases.parseVersionFile("""{"version":"1.2","apk_url":"http://x/r.apk"}"""))
        assertThrows(Exception::class.java) { AppReleases.parseVersionFile("""{"version":"1.2"}""") }
    }

    @Test fun parsesANightlyFromItsNumber() {
        // The APK URL is built from the base URL and the number, and the record's own apk field is
        // ignored. The trailing slash on the base does not double, and a negative size becomes
        // null.
        assertEquals(AppRelease("nightly-12", "nightly 12", "https://f.example/nightly/12.apk", null, sha.lowercase()),
            AppReleases.parseNightly("""{"number":12,"apk":"https://elsewhere/x.apk","size":-1,"sha256":"$sha"}""", "https://f.example/"))
        // A nightly numbered 0 is not a release.
        assertNull(AppReleases.parseNightly("""{"number":0}""", "https://f.example"))
        assertEquals(12, AppReleases.nightlyNumber("nightly-12"))
        assertNull(AppReleases.nightlyNumber("v1.2"))
        assertNull(AppReleases.nightlyNumber("nightly-12b"))
    }

    @Test fun comparesVersionsNumerically() {
        // Parts compare as numbers, so 10 beats 9 and a missing part counts as 0 (1.2.0 equals
        // 1.2). A -rc1 suffix does not make 0.5.0 newer than itself.
        assertTrue(AppReleases.isNewer("0.2.0", "0.1.9"))
        assertTrue(AppReleases.isNewer("1.10", "v1.9"))
        assertTrue(AppReleases.isNewer("1.2.1", "1.2"))
        assertFalse(AppReleases.isNewer("1.2.0", "1.2"))
        assertFalse(AppReleases.isNewer("v0.5.0-rc1", "0.5.0"))
        assertFalse(AppReleases.isNewer("0.4.9", "0.5.0"))
    }
}
