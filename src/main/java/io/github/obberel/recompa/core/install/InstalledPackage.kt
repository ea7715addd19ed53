package io.github.obberel.recompa.core.install

/** An installed app. */
data class InstalledPackage(
    val packageName: String,
    val versionName: String?,
    /** SHA-256 hex of each signing certificate. */
    val signerSha256: List<String>,
)
