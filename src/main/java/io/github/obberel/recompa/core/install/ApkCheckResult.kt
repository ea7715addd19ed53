package io.github.obberel.recompa.core.install

/** Outcome of the pre-install checks. */
sealed interface ApkCheckResult {
    /**
     * The only result with no disagreement. Among the failures, ConflictsWithInstalled alone is
     * refused by canOverride.
     */
    data object Ok : ApkCheckResult

    /** A downloaded file does not match the hash the catalog published for its release. */
    data class HashMismatch(val expected: String, val actual: String) : ApkCheckResult

    /** Recipe has no published hash for this asset. */
    data object HashUnavailable : ApkCheckResult

    /** Android would reject the install because the installed app was signed differently. */
    data class ConflictsWithInstalled(val installedSigners: List<String>) : ApkCheckResult

    /** The catalog expected another package id; installing this file would create the wrong app. */
    data class WrongPackage(val expected: String, val actual: String) : ApkCheckResult

    /** The APK is signed by a different authority than the catalog pins. */
    data class WrongSigner(val expected: String, val actual: List<String>) : ApkCheckResult
}
