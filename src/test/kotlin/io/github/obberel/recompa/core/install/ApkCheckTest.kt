/*
 * Tests ApkCheck.check, which compares a downloaded APK's hash, package name and signers with its
 * fork's catalog pins and with any installed package of the same name. It also tests canOverride,
 * which says which results the user may choose to accept.
 */
package io.github.obberel.recompa.core.install

import io.github.obberel.recompa.core.catalog.ArchiveEntry
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.ReleaseAsset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApkCheckTest {
    private val fork = Fork(repo = "o/r", assetPattern = "*.apk", packageName = "com.game", signerSha256 = "ab12")
    private val asset = ReleaseAsset(name = "a.apk", url = "https://x/a.apk", sha256 = "ff00")

    /**
     * The defaults match every pin but differ in letter case (FF00 vs ff00, AB12 vs ab12), so the
     * default call passing shows that hash and signer comparison ignores case.
     */
    private fun check(
        asset: ReleaseAsset = this.asset, sha: String = "FF00", pkg: String = "com.game", signers: List<String> = listOf("AB12"),
        installed: InstalledPackage? = null, entry: String? = null, trusted: Boolean = false,
    ) = ApkCheck.check(asset, sha, fork, pkg, signers, installed, entry, trusted)

    @Test fun catalogPinsAreCheckedInOrder() {
        assertEquals(ApkCheckResult.Ok, check())
        // Without a published hash nothing else is checked.
        assertEquals(ApkCheckResult.HashUnavailable, check(asset.copy(sha256 = null), pkg = "other"))
        // A hash mismatch is reported before the wrong package. It carries the pinned hash first
        // and the computed one second.
        assertEquals(ApkCheckResult.HashMismatch("ff00", "0000"), check(sha = "0000", pkg = "other"))
        val zipped = asset.copy(entry = ArchiveEntry(path = "a.apk", sha256 = "ee"))
        // When the asset has an archive entry, the entry's hash is checked. With no entry hash
        // given, the actual value shows as "".
        assertEquals(ApkCheckResult.HashMismatch("ee", ""), check(zipped))
        assertEquals(ApkCheckResult.Ok, check(zipped, entry = "EE"))
        // With both the package and the signers wrong, the package is reported.
        assertEquals(ApkCheckResult.WrongPackage("com.game", "other"), check(pkg = "other", signers = emptyList()))
        // WrongSigner carries the pinned signer and the APK's signer list. As the next line shows,
        // one matching signer among several is enough.
        assertEquals(ApkCheckResult.WrongSigner("ab12", listOf("cd")), check(signers = listOf("cd")))
        assertEquals(ApkCheckResult.Ok, check(signers = listOf("cd", "ab12")))
    }

    @Test fun aDifferentInstalledSignerConflictsEvenWhenTrusted() {
        val installed = InstalledPackage("com.game", "1", listOf("99"))
        // An installed com.game signed only by 99 conflicts with the new APK's ab12.
        assertEquals(ApkCheckResult.ConflictsWithInstalled(listOf("99")), check(installed = installed))
        // trusted does not skip the installed-signer check, and the conflict is reported ahead of
        // the bad hash.
        assertEquals(ApkCheckResult.ConflictsWithInstalled(listOf("99")), check(sha = "0", installed = installed, trusted = true))
        // With trusted set and nothing installed, hash, package and signer are not checked.
        assertEquals(ApkCheckResult.Ok, check(sha = "0", pkg = "x", signers = listOf("cd"), trusted = true))
        // Sharing any one signer with the installed package, ignoring case, avoids a conflict. An
        // empty installed signer list or a different package name does too.
        assertEquals(ApkCheckResult.Ok, check(installed = installed.copy(signerSha256 = listOf("Ab12", "99"))))
        assertEquals(ApkCheckResult.Ok, check(installed = installed.copy(signerSha256 = emptyList())))
        assertEquals(ApkCheckResult.Ok, check(installed = installed.copy(packageName = "com.other")))
    }

    @Test fun onlyCatalogDisagreementsMayBeOverridden() {
        // All four catalog disagreements can be overridden. An installed conflict and Ok cannot.
        assertTrue(listOf(ApkCheckResult.HashUnavailable, ApkCheckResult.HashMismatch("a", "b"),
            ApkCheckResult.WrongPackage("a", "b"), ApkCheckResult.WrongSigner("a", emptyList())).all(ApkCheck::canOverride))
        assertFalse(ApkCheck.canOverride(ApkCheckResult.ConflictsWithInstalled(listOf("a"))))
        assertFalse(ApkCheck.canOverride(ApkCheckResult.Ok))
    }
}
