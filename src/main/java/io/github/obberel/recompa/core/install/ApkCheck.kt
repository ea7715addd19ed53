package io.github.obberel.recompa.core.install

import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.ReleaseAsset

/**
 * Pure pre-install decision over two independent facts: the downloaded file vs the catalog's
 * published SHA-256, and the APK vs the device's installed signer for the same package.
 */
object ApkCheck {
    /**
     * @param actualSha256 SHA-256 of the downloaded file, hex.
     * @param apkPackage package name read from the APK's manifest.
     * @param apkSigners APK signing certificate digests (hex).
     * @param installed the existing installation of the same package, or null when first install.
     * @param entrySha256 SHA-256 of the one archive entry actually being installed.
     * @param trusted skips the catalog checks when true.
     */
    fun check(
        asset: ReleaseAsset,
        actualSha256: String,
        fork: Fork,
        apkPackage: String,
        apkSigners: List<String>,
        installed: InstalledPackage?,
        entrySha256: String? = null,
        trusted: Boolean = false,
    ): ApkCheckResult {
        // Trusted skips only the catalog pins; the conflict with the installed signer below is
        // still checked.
        if (!trusted) {
            catalogMismatch(asset, actualSha256, fork, apkPackage, apkSigners, entrySha256)
                ?.let { return it }
        }

        // Android refuses to upgrade across different signing keys; catching it here gives a
        // useful message instead of the installer's opaque failure.
        if (installed != null &&
            installed.packageName == apkPackage &&
            installed.signerSha256.isNotEmpty() &&
            installed.signerSha256.none { installedSigner ->
                apkSigners.any { it.equals(installedSigner, ignoreCase = true) }
            }
        ) {
            // Reached only when no APK signer matches any installed signer, ignoring hex case. An
            // installed package with no recorded signers never conflicts.
            return ApkCheckResult.ConflictsWithInstalled(installed.signerSha256)
        }

        return ApkCheckResult.Ok
    }

    /** True for results the user may override. */
    fun canOverride(result: ApkCheckResult): Boolean =
        result is ApkCheckResult.HashUnavailable ||
            result is ApkCheckResult.HashMismatch ||
            result is ApkCheckResult.WrongPackage ||
            result is ApkCheckResult.WrongSigner

    /** The first disagreement between the file and the catalog, or null when they agree. */
    private fun catalogMismatch(
        asset: ReleaseAsset,
        actualSha256: String,
        fork: Fork,
        apkPackage: String,
        apkSigners: List<String>,
        entrySha256: String?,
    ): ApkCheckResult? {
        // A missing published hash returns early, so the package and signer pins are not checked
        // at all.
        val published = asset.sha256
            ?: return ApkCheckResult.HashUnavailable

        if (!published.equals(actualSha256, ignoreCase = true)) {
            return ApkCheckResult.HashMismatch(expected = published, actual = actualSha256)
        }

        // When the asset names an archive entry, its hash must match too; a null entrySha256 then
        // fails, reported as an empty actual.
        asset.entry?.let { expectedEntry ->
            if (!expectedEntry.sha256.equals(entrySha256, ignoreCase = true)) {
                return ApkCheckResult.HashMismatch(
                    expected = expectedEntry.sha256,
                    actual = entrySha256.orEmpty(),
                )
            }
        }

        fork.packageName?.let { expectedPackage ->
            if (expectedPackage != apkPackage) {
                return ApkCheckResult.WrongPackage(expected = expectedPackage, actual = apkPackage)
            }
        }

        // Passes when any one of the APK's signers equals the pin, ignoring hex case.
        fork.signerSha256?.let { expectedSigner ->
            if (apkSigners.none { it.equals(expectedSigner, ignoreCase = true) }) {
                return ApkCheckResult.WrongSigner(expected = expectedSigner, actual = apkSigners)
            }
        }

        return null
    }
}
