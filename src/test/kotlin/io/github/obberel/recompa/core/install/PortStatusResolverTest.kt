/*
 * Tests PortStatusResolver.resolve, which decides a port card's status from the card's fork, all
 * forks of the port, the installed package and its installed tag. The installed signers are
 * matched against each fork's signing key first; claimedBy and the tag compared with the release
 * come after.
 */
package io.github.obberel.recompa.core.install

import io.github.obberel.recompa.core.fork
import io.github.obberel.recompa.core.release
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PortStatusResolverTest {
    /**
     * mine releases v2 with key aa. theirs keeps the default v1 release with key bb.
     */
    private val mine = fork("o/mine", release = release("v2"), signer = "aa")
    private val theirs = fork("o/theirs", signer = "bb")
    /**
     * Always package com.game at version "1", signed by the given keys.
     */
    private fun installed(vararg signers: String) = InstalledPackage("com.game", "1", signers.toList())

    @Test fun resolvesOwnershipThenTheTag() {
        val forks = listOf(theirs, mine)
        // Nothing installed gives NotInstalled, whatever the tag.
        assertEquals(PortStatus.NotInstalled, PortStatusResolver.resolve(mine, forks, null, "v2"))
        // Key aa matches regardless of case, and installed tag v2 equals mine's release, so
        // UpToDate.
        assertEquals(PortStatus.UpToDate, PortStatusResolver.resolve(mine, forks, installed("AA"), "v2"))
        // An older installed tag gives UpdateAvailable with the release tag.
        assertEquals(PortStatus.UpdateAvailable("v2"), PortStatusResolver.resolve(mine, forks, installed("aa"), "v1"))
        // The installed key bb belongs to theirs, so the port is reported as another fork's
        // install.
        assertEquals(PortStatus.OtherFork(theirs), PortStatusResolver.resolve(mine, forks, installed("bb"), "v2"))
        // The card's own fork wins a shared key; claimedBy only counts when no key matches.
        assertEquals(PortStatus.UpToDate, PortStatusResolver.resolve(mine, listOf(theirs.copy(signerSha256 = "aa")), installed("aa"), "v2"))
        // No fork holds key cc, so claimedBy decides. A claim by a keyless copy of mine counts as
        // mine.
        assertEquals(PortStatus.OtherFork(theirs), PortStatusResolver.resolve(mine, forks, installed("cc"), "v2", claimedBy = theirs))
        assertEquals(PortStatus.UpToDate, PortStatusResolver.resolve(mine, forks, installed("cc"), "v2", claimedBy = mine.copy(signerSha256 = null)))
        // With no release and no installed tag, a key match alone means UpToDate.
        assertEquals(PortStatus.UpToDate, PortStatusResolver.resolve(mine.copy(release = null), forks, installed("aa"), null))
    }

    @Test fun anUnknownSignerIsReportedOnlyWhenAKeyCouldHaveProvenOwnership() {
        // mine has a key and cc does not match it, so ownership cannot be shown: UnknownSigner.
        assertEquals(PortStatus.UnknownSigner, PortStatusResolver.resolve(mine, listOf(mine), installed("cc"), "v2"))
        val keyless = fork("o/keyless", release = release("v2"))
        // A keyless card with unknown signer cc is UpToDate when the tag matches its release, and
        // UnknownSigner when there is no tag.
        assertEquals(PortStatus.UpToDate, PortStatusResolver.resolve(keyless, listOf(keyless, theirs), installed("cc"), "v2"))
        assertEquals(PortStatus.UnknownSigner, PortStatusResolver.resolve(keyless, listOf(keyless, theirs), installed("cc"), null))
        // A keyless port with no signers and no tag is treated as an older install of v2.
        assertEquals(PortStatus.UpdateAvailable("v2"), PortStatusResolver.resolve(keyless, listOf(keyless), installed(), null))
        // UnknownSigner still counts as installed; OtherFork does not.
        assertTrue(PortStatus.UnknownSigner.installed)
        assertFalse(PortStatus.OtherFork(theirs).installed)
    }
}
